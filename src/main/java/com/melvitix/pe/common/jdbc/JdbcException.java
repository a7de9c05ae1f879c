/*
 * Marks exceptions raised by JDBC code; every constructor passes its message, cause and argument
 * array straight to the matching PeException constructor and adds no state.
 */
package com.melvitix.pe.common.jdbc;

import com.melvitix.pe.core.PeException;

/**
 * 针对JDBC的异常,以与通用异常类型{@link PeException}相区别
 * @see PeException
 *
 */
public class JdbcException extends PeException {

	public JdbcException() {
		super();
	}

	public JdbcException(String arg0) {
		super(arg0);
	}

	public JdbcException(String arg0, Object[] args) {
		super(arg0, args);
	}

	public JdbcException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public JdbcException(String arg0, Throwable arg1, Object[] args) {
		super(arg0, arg1, args);
	}

	public JdbcException(Throwable arg0) {
		super(arg0);
	}

}
