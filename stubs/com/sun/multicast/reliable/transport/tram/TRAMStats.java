/* Stand-in for JRMS (reliable multicast), which no registry serves: a sender's statistics. */
package com.sun.multicast.reliable.transport.tram;

public class TRAMStats {
	private final int receiverCount;

	public TRAMStats(int receiverCount) {
		this.receiverCount = receiverCount;
	}

	/** The receivers in the session when the statistics were taken. */
	public int getReceiverCount() {
		return receiverCount;
	}
}
