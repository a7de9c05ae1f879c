/* Stand-in for JRMS (reliable multicast), which no registry serves: a socket was asked for in a mode the profile does not know. */
package com.sun.multicast.reliable.transport;

public class InvalidTransportProfileException extends Exception {
	public InvalidTransportProfileException(String message) {
		super(message);
	}
}
