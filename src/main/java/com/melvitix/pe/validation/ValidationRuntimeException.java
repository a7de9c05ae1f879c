/*
 * Runtime form of a validation error, built on PeRuntimeException and marked with
 * ValidationMessage. RemoteRejectRuntimeException and ThrottleRejectException both extend it. Each
 * constructor forwards its message, args array and cause unchanged to the matching superclass
 * constructor.
 */
package com.melvitix.pe.validation;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.ValidationMessage;

public class ValidationRuntimeException extends PeRuntimeException implements
    ValidationMessage {
    public ValidationRuntimeException() {
        super();
    }

    public ValidationRuntimeException(String message) {
        super(message);
    }

    public ValidationRuntimeException(String message, Object[] args) {
        super(message, args);
    }

    public ValidationRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidationRuntimeException(String message, Throwable cause,
                                      Object[] args) {
        super(message, cause, args);
    }

    public ValidationRuntimeException(Throwable cause) {
        super(cause);
    }
}
