/* Stand-in for JRMS (reliable multicast), which no registry serves: finds the channel manager.
   The stand-in offers only this JVM's manager (channels are not advertised between hosts). */
package com.sun.multicast.reliable.channel;

import com.sun.multicast.reliable.RMException;

public class ChannelManagerFinder {
	private static final PrimaryChannelManager LOCAL = new PrimaryChannelManager();

	/** host null: the manager of this JVM. */
	public static PrimaryChannelManager getPrimaryChannelManager(String host) throws ChannelManagerNotFoundException,
			RMException {
		if (host != null)
			throw new ChannelManagerNotFoundException("no channel manager on " + host + ", only the local one");
		return LOCAL;
	}
}
