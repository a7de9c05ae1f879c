/*
 * Unchecked exception that only forwards a message, a cause, or both to the PeRuntimeException
 * constructors.
 */
package com.melvitix.pe.validation.convert;

import com.melvitix.pe.core.PeRuntimeException;

public class ConverterNotFoundException extends PeRuntimeException{

	public ConverterNotFoundException(String arg0) {
		super(arg0);
	}

	public ConverterNotFoundException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public ConverterNotFoundException(Throwable e) {
		super(e);
	}
}
