/*
 * Wraps the given input and output streams as a channel and records facts about the socket as
 * attributes, once, from the constructor. These are the peer address object and its IP text and
 * the local and remote ports. For SSL sockets they also include a flag and the peer certificate
 * chain.
 */
package com.melvitix.pe.service.comm.tcp.dual;

import com.melvitix.pe.service.comm.AbstractChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import java.security.cert.Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DualTcpChannel extends AbstractChannel {

    private static Log log = LogFactory.getLog(DualTcpChannel.class);

    public DualTcpChannel(Socket socket, InputStream in, OutputStream out)
            throws IOException {
        super(in, out);
        initAttributes(socket);
    }

    protected void initAttributes(Socket socket) {
        setAttribute("channel.source", socket.getInetAddress());
        setAttribute("tcpchannel.ip", socket.getInetAddress().getHostAddress());

        setAttribute("tcpchannel.localport", new Integer(socket.getLocalPort()));
        setAttribute("tcpchannel.port", new Integer(socket.getPort()));
        if (socket instanceof SSLSocket) {
            setAttribute("tcpchannel.ssl", "true");
            SSLSocket ssls = (SSLSocket) socket;
            SSLSession session = ssls.getSession();
            if (session == null) {
                return;
            }
            try {
                // A peer without a verified certificate makes this throw. The error is logged and
                // the channel is still made, without the certificate attribute.
                Certificate[] certs = session.getPeerCertificates();
                if (certs != null) {
                    setAttribute("javax.net.ssl.peer_certificates", certs);
                }
            } catch (SSLPeerUnverifiedException e) {
                log.error(socket, e);
            }
        }
    }
}
