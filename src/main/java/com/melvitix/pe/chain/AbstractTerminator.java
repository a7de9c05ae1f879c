package com.melvitix.pe.chain;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;

import java.util.Map;

/**
 * The abstract class of Terminator. It provides the default implementation for execute() method, which is not
 * supported.
 * 
 */
public abstract class AbstractTerminator implements Terminator {

    /**
     * ChainImpl calls this variant when no command threw. A terminator used on that path must
     * override it, or the call fails.
     */
    public boolean execute(Context context, Map setting) throws PeException {
        throw new PeRuntimeException("system.unsupported_method");
    }

}
