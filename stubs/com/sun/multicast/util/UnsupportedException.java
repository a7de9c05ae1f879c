/* Stand-in for JRMS (reliable multicast), which no registry serves: thrown where an operation is not offered. */
package com.sun.multicast.util;

public class UnsupportedException extends Exception {
	public UnsupportedException(String message) {
		super(message);
	}
}
