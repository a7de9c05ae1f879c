/* Stand-in for JRMS (reliable multicast), which no registry serves: the base of its checked exceptions. */
package com.sun.multicast.reliable;

public class RMException extends Exception {
	public RMException(String message) {
		super(message);
	}
}
