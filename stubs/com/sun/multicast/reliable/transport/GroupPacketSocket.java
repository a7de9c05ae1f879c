/* Stand-in for JRMS (reliable multicast), which no registry serves: the session socket of the
   stand-in over java.net multicast, kept on this machine (loopback interface, TTL 0). Each
   datagram starts with a type byte: D data, J a receiver joins (its id follows), L it leaves,
   Q a sender asks the receivers to join again. Senders count the receivers they heard join. */
package com.sun.multicast.reliable.transport;

import com.sun.multicast.reliable.RMException;
import com.sun.multicast.reliable.transport.tram.TRAMStats;
import com.sun.multicast.util.UnsupportedException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class GroupPacketSocket implements RMPacketSocket {
	private static final byte DATA = 'D', JOIN = 'J', LEAVE = 'L', QUERY = 'Q';

	private final MulticastSocket socket;

	private final InetAddress group;

	private final int port;

	private final int mode;

	private final long maxDataRate;

	private final boolean countsReceivers;

	private final String id = UUID.randomUUID().toString();

	private final Set receivers = Collections.synchronizedSet(new HashSet());

	private long nextSendAt;

	private volatile boolean closed;

	GroupPacketSocket(InetAddress group, int port, int mode, long maxDataRate, boolean countsReceivers) throws IOException {
		this.group = group;
		this.port = port;
		this.mode = mode;
		this.maxDataRate = maxDataRate;
		this.countsReceivers = countsReceivers;
		socket = new MulticastSocket(port);
		socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
		socket.setTimeToLive(0);
		socket.joinGroup(group);
		if (mode == TransportProfile.RECEIVE_ONLY) {
			control(JOIN);
		} else {
			Thread listener = new Thread(new Runnable() {
				public void run() {
					listen();
				}
			}, "rm-sender-" + group.getHostAddress() + ":" + port);
			listener.setDaemon(true);
			listener.start();
			control(QUERY);
		}
	}

	private void control(byte type) throws IOException {
		byte[] idBytes = id.getBytes("ISO-8859-1");
		byte[] b = new byte[idBytes.length + 1];
		b[0] = type;
		System.arraycopy(idBytes, 0, b, 1, idBytes.length);
		socket.send(new DatagramPacket(b, b.length, group, port));
	}

	/** A sender's thread: keeps the set of receivers from their J and L datagrams. */
	private void listen() {
		byte[] buf = new byte[256];
		while (!closed) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				return;
			}
			String receiver = new String(buf, 1, p.getLength() - 1);
			if (buf[0] == JOIN)
				receivers.add(receiver);
			else if (buf[0] == LEAVE)
				receivers.remove(receiver);
		}
	}

	public DatagramPacket receive() throws IOException, RMException {
		if (mode != TransportProfile.RECEIVE_ONLY)
			throw new RMException("a sender socket does not receive");
		byte[] buf = new byte[65536];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				if (closed)
					throw new SessionDoneException("socket closed");
				throw e;
			}
			if (buf[0] == QUERY) {
				control(JOIN);
			} else if (buf[0] == DATA && p.getLength() > 0) {
				byte[] data = new byte[p.getLength() - 1];
				System.arraycopy(buf, 1, data, 0, data.length);
				return new DatagramPacket(data, data.length, p.getAddress(), p.getPort());
			}
		}
	}

	public synchronized void send(DatagramPacket packet) throws IOException, RMException {
		if (closed)
			throw new SessionDoneException("socket closed");
		if (mode != TransportProfile.SEND_ONLY)
			throw new RMException("a receiver socket does not send");
		if (!group.equals(packet.getAddress()) || packet.getPort() != port)
			throw new RMException("packet not addressed to the session " + group.getHostAddress() + ":" + port);
		long now = System.currentTimeMillis();
		if (nextSendAt > now) {
			try {
				Thread.sleep(nextSendAt - now);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		byte[] b = new byte[packet.getLength() + 1];
		b[0] = DATA;
		System.arraycopy(packet.getData(), packet.getOffset(), b, 1, packet.getLength());
		socket.send(new DatagramPacket(b, b.length, group, port));
		if (maxDataRate > 0)
			nextSendAt = Math.max(now, nextSendAt) + b.length * 1000L / maxDataRate;
	}

	public void close() {
		if (closed)
			return;
		closed = true;
		try {
			if (mode == TransportProfile.RECEIVE_ONLY)
				control(LEAVE);
			socket.leaveGroup(group);
		} catch (IOException e) {
			// the socket goes away anyway
		}
		socket.close();
	}

	public Object getRMStatistics() throws UnsupportedException {
		if (!countsReceivers || mode != TransportProfile.SEND_ONLY)
			throw new UnsupportedException("no receiver statistics for this socket");
		return new TRAMStats(receivers.size());
	}
}
