/*
 * Sends byte arrays to an LRMP multicast group. open resolves the group address and creates a
 * sender-mode socket from an ordered transport profile. submit wraps each byte array in a packet
 * for that address and port and sends it at once, without waiting for receivers; close releases
 * the socket.
 */
package com.melvitix.pe.service.comm.udp.reliable.jrms.lrmp;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.sun.multicast.reliable.RMException;
import com.sun.multicast.reliable.transport.InvalidMulticastAddressException;
import com.sun.multicast.reliable.transport.InvalidTransportProfileException;
import com.sun.multicast.reliable.transport.RMPacketSocket;
import com.sun.multicast.reliable.transport.lrmp.LRMPTransportProfile;
import com.sun.multicast.util.UnsupportedException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UDPTransport implements Transport {

	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * These defaults equal those of the LRMP receiving server, so the two meet on the same group
	 * without configuration.
	 */
	private String multicastAddress = "224.100.100.224";

	private int port = 6824;

	private RMPacketSocket socket;

	private InetAddress address;

	public UDPTransport() throws SocketException {	
	}

	/**
	 * Failures are printed and swallowed, which leaves socket null, so submit throws rm_error.
	 */
	public void open() {
		try {
			address = InetAddress.getByName(multicastAddress);
			LRMPTransportProfile transPro = new LRMPTransportProfile(address,
					port);
			// Asks the transport to deliver packets to receivers in send order.
			transPro.setOrdered(true);
			transPro.setMaxDataRate(1000000L);

			// 1 = sender mode
			socket = transPro.createRMPacketSocket(1);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidMulticastAddressException e) {
			e.printStackTrace();
		} catch (InvalidTransportProfileException e) {
			e.printStackTrace();
		} catch (UnsupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when open failed or was never called.
	 */
	public void close() {
		if (socket != null)
			socket.close();
	}

	/**
	 * reqMsg must be a byte array; other types raise a ClassCastException that is not wrapped.
	 * Returns null, because nothing is received back.
	 */
	public Object submit(Object reqMsg) throws CommunicationException {
		if (socket == null)
			throw new CommunicationException("rm_error");
		try {
			byte[] data = (byte[]) reqMsg;
			DatagramPacket sendData = new DatagramPacket(data, data.length,
					address, port);
			socket.send(sendData);
			return null;
		} catch (SocketException e) {
			throw new CommunicationException("create_datagramsocket_error", e);
		} catch (UnknownHostException e) {
			throw new CommunicationException("unknowhost_error", e);
		} catch (IOException e) {
			throw new CommunicationException("io_error", e);
		} catch (RMException e) {
			throw new CommunicationException("rm_error", e);
		}
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setMulticastAddress(String multicastAddress) {
		this.multicastAddress = multicastAddress;
	}
}
