package com.melvitix.pe.accesscontrol.dc;

import com.melvitix.pe.core.PeException;

/**
 * ResubmitException
 * 
 */
public class ResubmitException extends PeException {

	/**
	 * Constructor for ResubmitException object.
	 */
	public ResubmitException() {
		super();
	}

	/**
	 * Constructor for ResubmitException object.
	 */
	public ResubmitException(final String message) {
		// Checked, unlike AccessControlRuntimeException, so callers must catch or declare it.
		super(message);
	}

	/**
	 * Constructor for ResubmitException object.
	 */
	public ResubmitException(final String message, final Object[] errorParams) {
		super(message, errorParams);
	}

	/**
	 * Constructor for ResubmitException object.
	 */
	public ResubmitException(final String message, final Throwable rootCause) {
		super(message, rootCause);
	}

	/**
	 * Constructor for ResubmitException object.
	 */
	public ResubmitException(final String message, final Throwable rootCause,
			final Object[] errorParams) {
		super(message, rootCause, errorParams);
	}

	/**
	 * Constructor for ResubmitException object.
	 */
	public ResubmitException(final Throwable rootCause) {
		// Only a root cause is passed; no message key is given.
		super(rootCause);
	}
}
