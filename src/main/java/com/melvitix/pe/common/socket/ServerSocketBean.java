/*
 * Opens a listening server socket from bean-style settings. createServerSocket asks the configured
 * factory for an unbound socket, sets address reuse, binds to host and port with the backlog,
 * applies the accept timeout, and for SSL sockets sets the handshake role and the
 * client-certificate requirement. The factory is the platform default until
 * setServerSocketFactoryProvider replaces it, so that injection has to happen before
 * createServerSocket is called.
 */
package com.melvitix.pe.common.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerSocketBean implements ServerSocketFactoryProviderAware {
	protected Log log = LogFactory.getLog(getClass());

	private String host;

	private int port;

	private int backlog = 50;

	private int timeout = 0;

	private boolean clientAuth = false;

	private boolean clientMode = false;

	private boolean reuseAddress = false; 
    
	private ServerSocketFactory serverSocketFactory = ServerSocketFactory
            .getDefault();

	public void setHost(String host) {
		this.host = host;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public void setClientAuth(boolean clientAuth) {
		this.clientAuth = clientAuth;
	}
	public void setClientMode(boolean clientMode) {
		this.clientMode = clientMode;
	}

	public void setServerSocketFactoryProvider(
			ServerSocketFactoryProvider serverSocketFactoryProvider) {
		// The provider is asked for its factory only here, at injection time, so a null provider
		// throws NullPointerException and later changes inside the provider are not picked up.
		this.serverSocketFactory = serverSocketFactoryProvider.getServerSocketFactory();
	}
	
	protected ServerSocket createServerSocket() throws IOException {
		ServerSocket serverSocket = null;

		InetAddress ia = null;
		// A null or empty host leaves ia null, and an InetSocketAddress with a null address binds
		// to the wildcard address on all interfaces.
		if(host != null && host.length() > 0){
			ia = InetAddress.getByName(host);
		}
		// SO_REUSEADDR only counts when set before the bind
		serverSocket = serverSocketFactory.createServerSocket();
		try {
			serverSocket.setReuseAddress(this.isReuseAddress());
			serverSocket.bind(new InetSocketAddress(ia, port), backlog);
			// timeout is configured in seconds
			serverSocket.setSoTimeout(timeout*1000);
		} catch (IOException e) {
			try {
				// Closing the half-configured socket releases its descriptor; a close failure is
				// only logged so that the original exception is the one rethrown.
				serverSocket.close();
			} catch (IOException closeException) {
				log.debug("Failed to close server socket", closeException);
			}
			throw e;
		}
        if (serverSocket instanceof SSLServerSocket) {
            SSLServerSocket sslSocket = (SSLServerSocket) serverSocket;
            sslSocket.setUseClientMode(clientMode);
            // Requiring client certificates only applies when this end acts as the handshake
            // server.
            if(!clientMode) {
            	sslSocket.setNeedClientAuth(clientAuth);
            }
        }

        return serverSocket;
	}
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// A missing host prints as *, so port 8443 with no host gives (*:8443).
		sb.append("(").append((host==null || host.length()==0)?"*":host).append(":").append(port).append(")");
		return sb.toString();
	}
	public boolean isReuseAddress() {
		return reuseAddress;
	}
	public void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}
	
	static public boolean m = false;
}
