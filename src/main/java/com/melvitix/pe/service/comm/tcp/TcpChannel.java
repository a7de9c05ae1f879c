/*
 * Wraps a connected socket as a channel by passing its input and output streams to the superclass,
 * then recording the remote address, ports and, for SSL sockets, the peer certificates as channel
 * attributes.
 */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.service.comm.AbstractChannel;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import java.security.cert.Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TcpChannel extends AbstractChannel {

    private Socket socket;

    /**
     * Fails with IOException if either socket stream cannot be opened, before any attribute is
     * set.
     */
    public TcpChannel(Socket socket) throws IOException {
        super(socket.getInputStream(), socket.getOutputStream());
        initAttributes(socket);
    }

    protected void initAttributes(Socket socket) {
        setAttribute("channel.source", socket.getInetAddress());

        setAttribute("tcpchannel.ip", socket.getInetAddress().getHostAddress());
        setAttribute("tcpchannel.localport", new Integer(socket.getLocalPort()));
        setAttribute("tcpchannel.port", new Integer(socket.getPort()));

        // Plain sockets stop here with no "tcpchannel.ssl" attribute at all.
        if (socket instanceof SSLSocket) {
            setAttribute("tcpchannel.ssl", "true");

            final SSLSession sess = ((SSLSocket) socket).getSession();
            // A null session leaves "tcpchannel.ssl" set but stores no certificates.
            if (sess == null) {
                return;
            }
            try {
                Certificate[] peerCertificates = sess.getPeerCertificates();
                if (peerCertificates != null) {
                    setAttribute("javax.net.ssl.peer_certificates", peerCertificates);
                }
            } catch (SSLPeerUnverifiedException exc) {
                // An unauthenticated peer is only logged, so the channel is still built without
                // the certificate attribute.
                log.error(socket, exc);
            }
        }
    }

    private static Log log = LogFactory.getLog(com.melvitix.pe.service.comm.tcp.TcpChannel.class);

}
