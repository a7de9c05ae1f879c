/*
 * Holds the port and receive timeout for the UDP servers, and opens and closes their plain
 * datagram socket. Subclasses override createSocket and closeSocket to use a multicast socket
 * instead.
 */
package com.melvitix.pe.service.comm.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatagramSocketBean {
	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * Local port bound by createSocket; 0 lets the system choose a free port.
	 */
	private int port;
	/**
	 * 0 means receive blocks with no timeout, as DatagramSocket.setSoTimeout defines.
	 */
	private int soTimeout = 0;

	protected DatagramSocket createSocket() throws SocketException, IOException {
		DatagramSocket socket = new DatagramSocket(port);
		socket.setSoTimeout(soTimeout);
		return socket;
	}

	protected void closeSocket(DatagramSocket socket) { 
		socket.close(); 
	}

	public int getPort() {
		return port;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setSoTimeout(int timeout) {
		soTimeout = timeout;
	}

}
