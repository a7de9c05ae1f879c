/* Stand-in for JRMS (reliable multicast), which no registry serves: the socket was closed; its session is over. */
package com.sun.multicast.reliable.transport;

import com.sun.multicast.reliable.RMException;

public class SessionDoneException extends RMException {
	public SessionDoneException(String message) {
		super(message);
	}
}
