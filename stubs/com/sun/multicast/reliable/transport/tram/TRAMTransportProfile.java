/* Stand-in for JRMS (reliable multicast), which no registry serves: the TRAM profile, whose
   sender counts the receivers that joined (TRAMStats). */
package com.sun.multicast.reliable.transport.tram;

import com.sun.multicast.reliable.transport.InvalidMulticastAddressException;
import com.sun.multicast.reliable.transport.TransportProfile;

import java.net.InetAddress;

public class TRAMTransportProfile extends TransportProfile {
	private int lateJoinPreference;

	public TRAMTransportProfile(InetAddress address, int port) throws InvalidMulticastAddressException {
		super(address, port);
	}

	/** Kept only: a late receiver gets the datagrams sent after it joined. */
	public void setLateJoinPreference(int lateJoinPreference) {
		this.lateJoinPreference = lateJoinPreference;
	}

	protected boolean countsReceivers() {
		return true;
	}
}
