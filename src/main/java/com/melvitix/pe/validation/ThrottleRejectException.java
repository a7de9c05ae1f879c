/*
 * Validation runtime error raised when throttling rejects a request. It adds no state, and each
 * constructor forwards its arguments unchanged to ValidationRuntimeException, so callers can tell
 * it apart only by its type.
 */
package com.melvitix.pe.validation;

/**
 * 限流拒绝时的错误
 */
public class ThrottleRejectException extends ValidationRuntimeException {

    public ThrottleRejectException() {
        super();
    }

    public ThrottleRejectException(String message) {
        super(message);
    }

    public ThrottleRejectException(String message, Object[] args) {
        super(message, args);
    }

    public ThrottleRejectException(String message, Throwable cause) {
        super(message, cause);
    }

    public ThrottleRejectException(String message, Throwable cause,
                                   Object[] args) {
        super(message, cause, args);
    }

    public ThrottleRejectException(Throwable cause) {
        super(cause);
    }

}
