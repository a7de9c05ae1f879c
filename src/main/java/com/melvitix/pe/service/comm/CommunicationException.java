/*
 * Marks communication failures as a PeException subtype; each constructor passes its message,
 * cause and message arguments unchanged to the PeException constructor with the same parameters.
 */
package com.melvitix.pe.service.comm;

import com.melvitix.pe.core.PeException;

/**
 * <p>CommunicationException</p>
 * <p>Exception for communication errors.</p>
 */

public class CommunicationException extends PeException {
	
	private static final long serialVersionUID = -222941614630415428L;
	
	public CommunicationException() {
		super();
	}
	
	public CommunicationException(String message) {
		super(message);
	}

	public CommunicationException(String message, Object[] args) {
		super(message, args);
	}
	
	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}

	public CommunicationException(String message, Throwable cause, Object[] args) {
		super(message, cause, args);
	}

	public CommunicationException(Throwable cause) {
		super(cause);
	}

}
