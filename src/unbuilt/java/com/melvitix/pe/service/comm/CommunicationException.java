/*
 * Exception raised by Notification and Transport calls; each of its six constructors passes its
 * arguments unchanged to PeException, which handles the message key, the optional format arguments
 * and the optional cause.
 */
package com.melvitix.pe.service.comm;

import com.melvitix.pe.core.PeException;

public class CommunicationException extends PeException {

	public CommunicationException() {
		super();
	}

	public CommunicationException(String msgKey) {
		super(msgKey);
	}

	public CommunicationException(String msgKey, Object[] args) {
		super(msgKey, args);
	}

	public CommunicationException(Throwable cause) {
		super(cause);
	}

	public CommunicationException(String msgKey, Throwable cause) {
		super(msgKey, cause);
	}

	public CommunicationException(String msgKey, Throwable cause, Object[] args) {
		super(msgKey, cause, args);
	}

}
