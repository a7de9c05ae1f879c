package com.melvitix.pe.transform;

import com.melvitix.pe.core.PeException;

/**
 * Checked transform failure. Every constructor only forwards its key, arguments and cause to the
 * matching PeException constructor.
 */
public class TransformException extends PeException {

	public TransformException() {
		super();
	}

	/**
	 * @param key
	 */
	public TransformException(String key) {
		super(key);
	}

	/**
	 * @param key
	 * @param args
	 */
	public TransformException(String key, Object[] args) {
		super(key, args);
	}

	/**
	 * @param key
	 * @param cause
	 */
	public TransformException(String key, Throwable cause) {
		super(key, cause);
	}

	/**
	 * @param key
	 * @param cause
	 * @param args
	 */
	public TransformException(String key, Throwable cause, Object[] args) {
		super(key, cause, args);
	}

	/**
	 * @param cause
	 */
	public TransformException(Throwable cause) {
		super(cause);
	}

}
