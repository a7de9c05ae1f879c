/*
 * Sends byte arrays to a reliable multicast group, acting as sender on a channel it registers
 * itself. open gets the primary channel manager and creates a channel under the same channel and
 * application names the receiving server looks up. It attaches a TRAM profile for the group
 * address and port, enables the channel and opens a sender-mode socket. submit blocks until the
 * session reports at least one receiver, then sends the bytes to the group; close releases the
 * socket and destroys the channel.
 */
package com.melvitix.pe.service.comm.udp.reliable.jrms.channel;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.sun.multicast.reliable.RMException;
import com.sun.multicast.reliable.channel.Channel;
import com.sun.multicast.reliable.channel.ChannelManagerFinder;
import com.sun.multicast.reliable.channel.ChannelManagerNotFoundException;
import com.sun.multicast.reliable.channel.InvalidChannelException;
import com.sun.multicast.reliable.channel.PrimaryChannelManager;
import com.sun.multicast.reliable.transport.InvalidMulticastAddressException;
import com.sun.multicast.reliable.transport.RMPacketSocket;
import com.sun.multicast.reliable.transport.tram.TRAMStats;
import com.sun.multicast.reliable.transport.tram.TRAMTransportProfile;
import com.sun.multicast.util.UnsupportedException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UDPTransport implements Transport {

	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * The group address is resolved in open, and port is used both in open and in every submit, so
	 * change them before open.
	 */
	private String multicastAddress = "224.100.100.224";

	private int port = 6824;

	private String channelName = "MyChannel";

	private String applicationName = "udpApp";

	private Channel channel = null;

	private RMPacketSocket socket;

	private InetAddress address;

	public UDPTransport() throws SocketException {
	}

	/**
	 * Each failure is printed and swallowed. The socket is assigned last, so after a failure it
	 * stays null and every submit throws rm_error.
	 */
	public void open() {
		PrimaryChannelManager pcm = null;
		try {
			pcm = ChannelManagerFinder.getPrimaryChannelManager(null);

			channel = pcm.createChannel();

			channel.setChannelName(channelName);
			channel.setApplicationName(applicationName);

			address = InetAddress.getByName(multicastAddress);
			TRAMTransportProfile tp = new TRAMTransportProfile(address, port);

			tp.setLateJoinPreference(3);
			tp.setMaxDataRate(100000L);

			channel.setTransportProfile(tp);
			channel.setContactName("Sam");
			channel.setAbstract("This channel is used for upd multicast");
			channel.setAdvertisingRequested(true);
			channel.setEnabled(true);
			// 1 = sender mode
			socket = channel.createRMPacketSocket(1);

		} catch (ChannelManagerNotFoundException e1) {
			e1.printStackTrace();
		} catch (RMException e2) {
			e2.printStackTrace();
		} catch (RemoteException e3) {
			e3.printStackTrace();
		} catch (UnknownHostException e33) {
			e33.printStackTrace();
		} catch (IOException e4) {
			e4.printStackTrace();
		} catch (InvalidMulticastAddressException e5) {
			e5.printStackTrace();
		} catch (UnsupportedException e6) {
			e6.printStackTrace();
		}
	}

	/**
	 * The null checks let close run after a failed or missing open. The socket is closed before
	 * the channel is disabled and destroyed.
	 */
	public void close() {
		try {
			if (socket != null)
				socket.close();
			if (channel != null) {
				channel.setEnabled(false);
				channel.destroy();
			}

		} catch (InvalidChannelException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (RMException e) {
			e.printStackTrace();
		}

	}

	/**
	 * reqMsg must be a byte array; any other type raises a ClassCastException, which is not
	 * wrapped. Returns null, because no reply is read.
	 */
	public Object submit(Object reqMsg) throws CommunicationException {
		DatagramPacket sendData;
		if (socket == null)
			throw new CommunicationException("rm_error");
		try {
			// Waits with no time limit, checking once a second, until the TRAM statistics count at
			// least one receiver. An UnsupportedException from the statistics is printed and the
			// check is retried straight away.
			do {
				try {
					TRAMStats stats = (TRAMStats) socket.getRMStatistics();
					if (stats.getReceiverCount() > 0)
						break;
					System.out.println((new StringBuffer("Waiting for a receiver...")).append(new Date()).toString());
					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						// Restores the interrupt flag before turning the interruption into a
						// CommunicationException, so callers can still detect it.
						Thread.currentThread().interrupt();
						throw new CommunicationException("interrupted_error", e);
					}
				} catch (UnsupportedException e) {
					e.printStackTrace();
				}
			} while (true);
			byte data[] = (byte[]) reqMsg;
			sendData = new DatagramPacket(data, data.length, address, port);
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
