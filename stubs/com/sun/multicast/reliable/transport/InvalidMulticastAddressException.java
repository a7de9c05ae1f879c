/* Stand-in for JRMS (reliable multicast), which no registry serves: a profile got an address that is no multicast group. */
package com.sun.multicast.reliable.transport;

public class InvalidMulticastAddressException extends Exception {
	public InvalidMulticastAddressException(String message) {
		super(message);
	}
}
