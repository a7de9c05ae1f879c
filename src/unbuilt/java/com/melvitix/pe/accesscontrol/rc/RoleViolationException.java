package com.melvitix.pe.accesscontrol.rc;

import com.melvitix.pe.core.PeException;

/**
 * Raised when role control denies a request. The policies here pass the required role's name as
 * the only argument.
 */
public class RoleViolationException extends PeException {

    public RoleViolationException() {
        super();

    }

    /**
     * @param key
     */
    public RoleViolationException(String key) {
        super(key);

    }

    /**
     * @param key
     * @param args
     */
    public RoleViolationException(String key, Object[] args) {
        super(key, args);

    }

    /**
     * @param key
     * @param cause
     */
    public RoleViolationException(String key, Throwable cause) {
        super(key, cause);

    }

    /**
     * @param key
     * @param cause
     * @param args
     */
    public RoleViolationException(String key, Throwable cause, Object[] args) {
        super(key, cause, args);

    }

    /**
     * @param cause
     */
    public RoleViolationException(Throwable cause) {
        super(cause);

    }

}
