/*
 * Gives failures in the rule package their own PeRuntimeException subtype; every constructor
 * passes its message, pattern with arguments, or root cause straight to the matching superclass
 * constructor.
 */
package com.melvitix.pe.validation.rule;

import com.melvitix.pe.core.PeRuntimeException;

public class ExprException extends PeRuntimeException {
	public ExprException() {
		super();
	}

	public ExprException(String s) {
		super(s);
	}

	public ExprException(String pattern, Object[] arguments) {
		super(pattern, arguments);
	}

	public ExprException(String s, Throwable rootCause) {
		super(s, rootCause);
	}

	public ExprException(String pattern, Throwable rootCause, Object[] arguments) {
		super(pattern, rootCause, arguments);
	}

	public ExprException(Throwable rootCause) {
		super(rootCause);
	}

}
