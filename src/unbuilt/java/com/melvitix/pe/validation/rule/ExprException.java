/*
 * Unchecked exception for expression parse and evaluation failures. Each constructor forwards its
 * message, cause and message arguments unchanged to PeRuntimeException.
 */
package com.melvitix.pe.validation.rule;

import com.melvitix.pe.core.PeRuntimeException;

public class ExprException extends PeRuntimeException {

    public ExprException() {
        super();
    }

    public ExprException(String message,Throwable cause, Object[] args) {
        super(message,cause, args);
    }

    public ExprException(String message,Throwable cause) {
        super(message,cause);
    }

    public ExprException(String message, Object[] args) {
        super(message, args);
    }

    public ExprException(String message) {
        super(message);
    }

    public ExprException(Throwable cause) {
        super(cause);
    }
}
