/*
 * Exception built on PeException; each of its six constructors forwards its arguments unchanged to
 * the matching superclass constructor, so message, cause and parameter handling all come from
 * PeException.
 */
package com.melvitix.pe.accesscontrol.dc;

import com.melvitix.pe.core.PeException;

public class ResubmitException extends PeException {
	public ResubmitException() {
		super();
	}

	public ResubmitException(String message) {
		super(message);
	}

	public ResubmitException(String message, Object[] param) {
		super(message, param);
	}

	public ResubmitException(String message, Throwable cause) {
		super(message, cause);
	}

	public ResubmitException(String message, Throwable cause, Object[] param) {
		super(message, cause, param);
	}

	public ResubmitException(Throwable cause) {
		super(cause);
	}
}
