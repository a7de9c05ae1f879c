/*
 * Declares one entry point that runs work against a Context and may throw PeException.
 */
package com.melvitix.pe.core;

public interface CoreController {
    
    public void execute(Context context) throws PeException;

}
