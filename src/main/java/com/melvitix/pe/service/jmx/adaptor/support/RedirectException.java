package com.melvitix.pe.service.jmx.adaptor.support;

/**
 * Signals that the client should be redirected to the default command.
 **/
public class RedirectException extends Exception {
    /**
     * @param redirectInfo the command to redirect to (the default command, if null).
     **/
    public RedirectException (String redirectInfo) {
        super(redirectInfo);
    }
    public RedirectException () {
        super();
    }
}
