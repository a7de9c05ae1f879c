package com.melvitix.pe.transform;

import com.melvitix.pe.core.PeRuntimeException;

/**
 * Unchecked counterpart of TransformException. Every constructor only forwards its key, arguments
 * and cause to the matching PeRuntimeException constructor.
 */
public class TransformRuntimeException extends PeRuntimeException {

	public TransformRuntimeException() {
		super();
	}

	/**
	 * @param key
	 */
	public TransformRuntimeException(String key) {
		super(key);
	}

	/**
	 * @param key
	 * @param args
	 */
	public TransformRuntimeException(String key, Object[] args) {
		super(key, args);
	}

	/**
	 * @param key
	 * @param cause
	 */
	public TransformRuntimeException(String key, Throwable cause) {
		super(key, cause);
	}

	/**
	 * @param key
	 * @param cause
	 * @param args
	 */
	public TransformRuntimeException(String key, Throwable cause,
			Object[] args) {
		super(key, cause, args);
	}

	/**
	 * @param cause
	 */
	public TransformRuntimeException(Throwable cause) {
		super(cause);
	}

}
