package com.melvitix.pe.service.expiration.impl;

/**
 * Receives every value whose belt expired. The base does nothing with them.
 */
public class SimpleExpirationHandler {

    protected void expire(Object obj) {
    }
}
