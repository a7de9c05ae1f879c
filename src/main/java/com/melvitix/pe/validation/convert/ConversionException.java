package com.melvitix.pe.validation.convert;

import com.melvitix.pe.core.PeRuntimeException;

/**
 * Unchecked, unlike ValidationException, so callers of Converter.convert are not forced to catch
 * it.
 */
public class ConversionException extends PeRuntimeException {

	
	public ConversionException(String arg0) {
		super(arg0);
	}

	public ConversionException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public ConversionException(Throwable e) {
		super(e);
	}
	
	 /**
     * Construct.
     * @param defaultMessage default message (Unchangeable Messages.)
     * @param bindingValues binding values. (Replace the '{n}' before logged or print exception stack trace.)
     */
    public ConversionException(String defaultMessage, Object bindingValues[])
    {
        super(defaultMessage, bindingValues);
    }

}
