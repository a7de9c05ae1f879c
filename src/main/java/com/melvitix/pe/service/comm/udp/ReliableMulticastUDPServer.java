/*
 * Gives ReliableUDPServer a multicast socket. createSocket binds the port, sets the timeout,
 * optionally picks the interface and joins the group at address. closeSocket leaves the group and
 * then closes. ReliableUDPServer.start obtains its socket through createSocket, and its receive
 * thread calls closeSocket after its loop.
 */
package com.melvitix.pe.service.comm.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;

public class ReliableMulticastUDPServer extends ReliableUDPServer {
	private String address;

	// the interface (e.g. lo) that joins the group; null leaves the choice to the system
	private String networkInterface;

	protected DatagramSocket createSocket() throws SocketException, IOException {

		MulticastSocket socket = new MulticastSocket(this.getPort());
		// The joined flag lets finally close the socket after any exception, including unchecked
		// ones, while a successful join leaves it open.
		boolean joined = false;
		try {
			socket.setSoTimeout(getSoTimeout());
			if (networkInterface != null)
				socket.setNetworkInterface(NetworkInterface.getByName(networkInterface));
			socket.joinGroup(InetAddress.getByName(address));
			joined = true;
		} finally {
			if (!joined)
				socket.close();
		}
		return socket;
	}

	/**
	 * A failure to leave the group is logged, not thrown; the close in finally runs in every case.
	 */
	protected void closeSocket(DatagramSocket socket) { 
		try {
			InetAddress group = InetAddress.getByName(address);
			((MulticastSocket) socket).leaveGroup(group);
		} catch (Exception e) {
			log.error("destroySocket ", e);
		} finally {
			socket.close();
		}

	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String multicastAddress) {
		this.address = multicastAddress;
	}


	public void setNetworkInterface(String networkInterface) {
		this.networkInterface = networkInterface;
	}
}
