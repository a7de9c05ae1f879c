/*
 * Validation error built on PeException and marked with ValidationMessage. Each constructor
 * forwards its message key, optional args array and optional cause unchanged to the matching
 * PeException constructor. ValidationSupport.error returns instances of this type rather than
 * throwing them.
 */
package com.melvitix.pe.validation;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.ValidationMessage;

public class ValidationException extends PeException implements
    ValidationMessage {

    public ValidationException() {
        super();
    }

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Object[] args) {
        super(message, args);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidationException(String message, Throwable cause, Object[] args) {
        super(message, cause, args);
    }

    public ValidationException(Throwable cause) {
        super(cause);
    }

}
