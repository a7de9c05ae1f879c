/* Stand-in for JRMS (reliable multicast), which no registry serves: no channel manager can be reached. */
package com.sun.multicast.reliable.channel;

import com.sun.multicast.reliable.RMException;

public class ChannelManagerNotFoundException extends RMException {
	public ChannelManagerNotFoundException(String message) {
		super(message);
	}
}
