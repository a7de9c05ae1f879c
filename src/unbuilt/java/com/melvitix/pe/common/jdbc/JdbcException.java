package com.melvitix.pe.common.jdbc;

import com.melvitix.pe.core.PeException;

/**
 * Database access failure in the PeException hierarchy. Every constructor passes its arguments
 * unchanged to the matching superclass constructor, so message, key, cause and args behave exactly
 * as there.
 */
public class JdbcException extends PeException {

	/**
	 * Constructor for JdbcException.
	 */
	public JdbcException() {
		super();
	}

	/**
	 * Constructor for JdbcException.
	 * @param message String
	 */
	public JdbcException(String message) {
		super(message);
	}

	/**
	 * Constructor for JdbcException.
	 * @param key String
	 * @param args Object[]
	 */
	public JdbcException(String key, Object[] args) {
		super(key, args);
	}

	/**
	 * Constructor for JdbcException.
	 * @param message String
	 * @param th Throwable
	 */
	public JdbcException(String message, Throwable th) {
		super(message, th);
	}

	/**
	 * Constructor for JdbcException.
	 * @param message String
	 * @param th Throwable
	 * @param args Object[]
	 */
	public JdbcException(String message, Throwable th, Object[] args) {
		super(message, th, args);
	}

	/**
	 * Constructor for JdbcException.
	 * @param th Throwable
	 */
	public JdbcException(Throwable th) {
		super(th);
	}

}
