/*
 * Exception for JDBC failures such as those from ConnectionProvider; it extends
 * PeRuntimeException, and its six constructors forward a message key, format arguments and a cause
 * straight to that superclass.
 */
package com.melvitix.pe.service.jdbc;

import com.melvitix.pe.core.PeRuntimeException;

public class SqlException extends PeRuntimeException {
	public SqlException() {
		super();
	}

	public SqlException(String msgKey) {
		super(msgKey);
	}

	public SqlException(String msgKey, Object[] args) {
		super(msgKey, args);
	}

	public SqlException(Throwable cause) {
		super(cause);
	}

	public SqlException(String msgKey, Throwable cause) {
		super(msgKey, cause);
	}

	public SqlException(String msgKey, Throwable cause, Object[] args) {
		super(msgKey, cause, args);
	}

}
