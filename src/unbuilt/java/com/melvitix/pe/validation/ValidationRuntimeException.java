package com.melvitix.pe.validation;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.ValidationMessage;

/**
 * 校验失败异常
 */
public class ValidationRuntimeException extends PeRuntimeException implements ValidationMessage {
	
    /**
     * Unchecked counterpart of ValidationException: same constructors and the same
     * ValidationMessage marker, but callers need not declare it. This form carries no message or
     * cause.
     */
    public ValidationRuntimeException()
    {
        super();
    }

    /**
     * The message is passed on with no binding values.
     */
    public ValidationRuntimeException(String defaultMessage) {
        super(defaultMessage);
    }
 
    /**
     * Construct.
     * @param defaultMessage default message (Unchangeable Messages.)
     * @param bindingValues binding values. (Replace the '{n}' before logged or print exception stack trace.)
     */
    public ValidationRuntimeException(String defaultMessage, Object bindingValues[])
    {
        super(defaultMessage, bindingValues);
    }

    /**
     * Construct.
     * @param defaultMessage default message (Unchangeable Messages.)
     * @param cause cause exception.
     */
    public ValidationRuntimeException(String defaultMessage, Throwable cause)
    { 
        super(defaultMessage, cause);
    }

    /**
     * Construct.
     * @param defaultMessage default message (Unchangeable Messages.)
     * @param cause cause exception.
     * @param bindingValues binding values. (Replace the '{n}' before logged or print exception stack trace.)
     */
    public ValidationRuntimeException(String defaultMessage, Throwable cause, Object bindingValues[])
    {
        super(defaultMessage, cause, bindingValues);
    }

    /**
     * Construct.
     * @param cause cause exception.
     */
    public ValidationRuntimeException(Throwable cause)
    {
        super(cause);
    }

}
