/* Stand-in for JRMS (reliable multicast), which no registry serves: the settings of a multicast
   session (group, port, data rate) that create its sockets. */
package com.sun.multicast.reliable.transport;

import com.sun.multicast.util.UnsupportedException;

import java.io.IOException;
import java.net.InetAddress;

public abstract class TransportProfile {
	public static final int SEND_ONLY = 1;

	public static final int RECEIVE_ONLY = 2;

	private final InetAddress address;

	private final int port;

	private long maxDataRate;

	protected TransportProfile(InetAddress address, int port) throws InvalidMulticastAddressException {
		if (address == null || !address.isMulticastAddress())
			throw new InvalidMulticastAddressException(address + " is not a multicast address");
		this.address = address;
		this.port = port;
	}

	/** Bytes per second that a sender socket keeps to; 0 sends at once. */
	public void setMaxDataRate(long maxDataRate) {
		this.maxDataRate = maxDataRate;
	}

	public InetAddress getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	/** mode 1 sends, mode 2 receives. */
	public RMPacketSocket createRMPacketSocket(int mode) throws IOException, InvalidTransportProfileException,
			UnsupportedException {
		if (mode != SEND_ONLY && mode != RECEIVE_ONLY)
			throw new InvalidTransportProfileException("unknown socket mode " + mode);
		return new GroupPacketSocket(address, port, mode, maxDataRate, countsReceivers());
	}

	/** True where the sender learns how many receivers are in the session. */
	protected abstract boolean countsReceivers();
}
