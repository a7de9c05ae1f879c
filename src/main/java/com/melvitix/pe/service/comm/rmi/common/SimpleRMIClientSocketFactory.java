/*
 * RMI client socket factory that opens TCP sockets with fixed buffer, linger and no-delay options,
 * plus a configurable connect timeout (5000 ms by default) and read timeout (30000 ms by default).
 * Being Serializable lets it travel with the remote reference, and equals and hashCode depend only
 * on the two timeouts.
 */
package com.melvitix.pe.service.comm.rmi.common;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

public class SimpleRMIClientSocketFactory implements RMIClientSocketFactory,
		Serializable {
	private static final long serialVersionUID = 9183469009170943824L;

	int connectTimeout = 5000;
	int readTimeout = 30000;

	public Socket createSocket(String host, int port) throws IOException {
		Socket socket = new Socket();
		socket.setReceiveBufferSize(8192);
		socket.setReuseAddress(true);
		socket.setSendBufferSize(8192);
		// With linger on, close waits up to 10 seconds for unsent data to go out.
		socket.setSoLinger(true, 10);
		socket.setSoTimeout(readTimeout);
		socket.setTcpNoDelay(true);
		// Every option is set before connect, which binds the socket, as SO_REUSEADDR requires;
		// the connect timeout bounds only the handshake.
		socket.connect(new InetSocketAddress(host, port), connectTimeout);
		return socket;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SimpleRMIClientSocketFactory) {
			SimpleRMIClientSocketFactory toCompare = (SimpleRMIClientSocketFactory) obj;
			return (toCompare.connectTimeout == this.connectTimeout && toCompare.readTimeout == this.readTimeout);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses only the fields that equals compares, so it stays consistent with equals. The
		// defaults give 5000 << 16 = 327680000, ORed with 30000 = 327710000. A readTimeout above
		// 65535 spills into the connectTimeout bits, which only adds collisions.
		return connectTimeout << 16 | readTimeout;
	}
}
