/*
 * Unchecked exception for access-control failures; each constructor passes its message, optional
 * arguments and cause straight to PeRuntimeException, which DelayControlPolicy uses for a type
 * mismatch in the list.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.core.PeRuntimeException;

public class AccessControlRuntimeException extends PeRuntimeException {
	public AccessControlRuntimeException() {
		super();

	}

	public AccessControlRuntimeException(String msg) {
		super(msg);

	}

	public AccessControlRuntimeException(String msg, Object args[]) {
		super(msg, args);

	}

	public AccessControlRuntimeException(String msg, Throwable cause) {
		super(msg, cause);

	}

	public AccessControlRuntimeException(String msg, Throwable cause,
			Object args[]) {
		super(msg, cause, args);

	}

	public AccessControlRuntimeException(Throwable cause) {
		super(cause);

	}
}
