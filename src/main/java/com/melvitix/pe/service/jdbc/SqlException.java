/*
 * Each constructor hands its message key, cause and arguments unchanged to the matching
 * PeRuntimeException constructor, so the superclass decides how they become a message.
 */
package com.melvitix.pe.service.jdbc;

import com.melvitix.pe.core.PeRuntimeException;

/**
 * SQL执行异常
 */
public class SqlException extends PeRuntimeException {

    public SqlException() {
    }

    public SqlException(String messageKey) {
        super(messageKey);
    }

    /**
     * The objects are the arguments that go with messageKey, passed on as given.
     */
    public SqlException(String messageKey, Object[] objects) {
        super(messageKey, objects);
    }

    public SqlException(String messageKey, Throwable throwable) {
        super(messageKey, throwable);
    }

    public SqlException(String messageKey, Throwable throwable, Object[] objects) {
        super(messageKey, throwable, objects);
    }

    public SqlException(Throwable throwable) {
        super(throwable);
    }
}
