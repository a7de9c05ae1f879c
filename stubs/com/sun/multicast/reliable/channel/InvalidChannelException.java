/* Stand-in for JRMS (reliable multicast), which no registry serves: the channel was destroyed. */
package com.sun.multicast.reliable.channel;

import com.sun.multicast.reliable.RMException;

public class InvalidChannelException extends RMException {
	public InvalidChannelException(String message) {
		super(message);
	}
}
