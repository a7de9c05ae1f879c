/*
 * A distinct subtype of ValidationRuntimeException, so handlers can catch it separately from other
 * validation errors. Every constructor passes its arguments unchanged to the matching superclass
 * constructor, so message, cause and replacement handling are inherited.
 */
package com.melvitix.pe.core;

import com.melvitix.pe.validation.ValidationRuntimeException;

public class ThreadLimitException extends ValidationRuntimeException
{

	/** Creates a new instance of ThreadLimitException */
	public ThreadLimitException()
	{
		super();
	}

	public ThreadLimitException(String message)
	{
		super(message);
	}

	public ThreadLimitException(Throwable cause)
	{
		super(cause);
	}

	public ThreadLimitException(String message, Object[] replacements)
	{
		super(message, replacements);
	}

	public ThreadLimitException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ThreadLimitException(String message, Throwable cause, Object[] replacements)
	{
		super(message, cause, replacements);
	}
}
