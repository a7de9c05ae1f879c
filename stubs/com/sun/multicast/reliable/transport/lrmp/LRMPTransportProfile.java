/* Stand-in for JRMS (reliable multicast), which no registry serves: the LRMP profile (no
   receiver statistics). */
package com.sun.multicast.reliable.transport.lrmp;

import com.sun.multicast.reliable.transport.InvalidMulticastAddressException;
import com.sun.multicast.reliable.transport.TransportProfile;

import java.net.InetAddress;

public class LRMPTransportProfile extends TransportProfile {
	private boolean ordered;

	public LRMPTransportProfile(InetAddress address, int port) throws InvalidMulticastAddressException {
		super(address, port);
	}

	/** Kept only: one loopback group delivers each sender's datagrams in order. */
	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	protected boolean countsReceivers() {
		return false;
	}
}
