/* Stand-in for JRMS (reliable multicast), which no registry serves: data that can not be repaired (the loopback stand-in loses none, so it never throws it). */
package com.sun.multicast.reliable.transport;

import com.sun.multicast.reliable.RMException;

public class IrrecoverableDataException extends RMException {
	public IrrecoverableDataException(String message) {
		super(message);
	}
}
