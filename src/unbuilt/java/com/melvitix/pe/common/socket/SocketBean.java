/*
 * Opens outbound TCP or SSL connections from bean-style settings. createSocket resolves the socket
 * factory on first use and caches it, connects with retries on SocketException, then applies
 * buffer sizes, read timeout, linger, keep-alive and no-delay, and for SSL sockets sets the
 * handshake role. The factory comes from the injected provider when one is set before the first
 * createSocket call, else from the platform default. destroySocket closes a socket obtained here.
 */
package com.melvitix.pe.common.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketBean implements SocketFactoryProviderAware {
	protected Log log = LogFactory.getLog(getClass());

	private String host;

	private int port;

	private String localHost;

	private int localPort;

	private int receiveBufferSize = 8 * 1024;

	private int sendBufferSize = 8 * 1024;

	/**
	 * Passed straight to setSoTimeout, so it is in milliseconds; 0 means reads block without
	 * limit.
	 */
	private int timeout = 0;

	/**
	 * -1 leaves SO_LINGER untouched; any other value turns linger on for that many seconds.
	 */
	private int linger = -1;

	private boolean keepAlive = false;

	private boolean noDelay = false;

	private boolean reuseAddress = false;

	private boolean clientAuth = false;

	private boolean clientMode = true;
	
	/**
	 * Number of retries after the first failed attempt, so 10 allows up to 11 connection attempts.
	 */
	private int connectRetryCounter = 10;
	
	private SocketFactoryProvider socketFactoryProvider;

	/**
	 * Cached after the first createSocket, so a provider set later is not used.
	 */
	private SocketFactory socketFactory = null;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void setNoDelay(boolean noDelay) {
		this.noDelay = noDelay;
	}

	public void setLinger(int linger) {
		this.linger = linger;
	}

	public void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	public void setClientAuth(boolean clientAuth) {
		this.clientAuth = clientAuth;
	}

	public void setClientMode(boolean clientMode) {
		this.clientMode = clientMode;
	}

	public void setSocketFactoryProvider(
			SocketFactoryProvider socketFactoryProvider) {
		this.socketFactoryProvider = socketFactoryProvider;
	}

	protected Socket createSocket() throws IOException {
		Socket socket = null;

		InetAddress ia = null;
		// With no local host the system picks the local address and port, and localPort is
		// ignored.
		if (localHost != null && localHost.length() > 0) {
			ia = InetAddress.getByName(localHost);
		}

		if (socketFactory == null) {
			if (socketFactoryProvider == null)
				socketFactory = SocketFactory.getDefault();
			else
				socketFactory = socketFactoryProvider.getSocketFactory();
		}

		int i = 0;
		
		// retry on SocketException up to connectRetryCounter times
		while(true) {
			try {
				if (ia == null)
					socket = socketFactory.createSocket(host, port);
				else
					socket = socketFactory.createSocket(host, port, ia, localPort);
				break;
			} catch (SocketException e) {
				// With a counter of 2, failures move i from 0 to 1 to 2, and the third failure is
				// thrown; a zero or negative counter allows a single attempt.
				if(i < connectRetryCounter) {
					i++;
				}
				else {
					throw e;
				}
			}
		}

		socket.setReceiveBufferSize(receiveBufferSize);
		socket.setSendBufferSize(sendBufferSize);
		socket.setSoTimeout(timeout);
		if (linger != -1) {
			socket.setSoLinger(true, linger);
		}
		socket.setKeepAlive(keepAlive);
		socket.setTcpNoDelay(noDelay);

		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			// clientMode defaults to true because this bean initiates connections; client auth is
			// only requested when acting as the handshake server.
			sslSocket.setUseClientMode(clientMode);
			if (!clientMode) {
				sslSocket.setNeedClientAuth(clientAuth);
			}
		}

		return socket;
	}

	protected void destroySocket(Socket socket) throws IOException {
		socket.close();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// A missing host prints as null; with a local host set the output looks like
		// (server:7000/local:0).
		sb.append("(").append(host).append(":").append(port);
		if (localHost != null && localHost.length() != 0)
			sb.append("/").append(localHost).append(":").append(localPort);
		sb.append(")");
		return sb.toString();
	}
	public int getConnectRetryCounter() {
		return connectRetryCounter;
	}
	public void setConnectRetryCounter(int connectRetryCounter) {
		this.connectRetryCounter = connectRetryCounter;
	}
	public boolean isKeepAlive() {
		return keepAlive;
	}
}
