/*
 * Wraps a generated session id string and compares by that string, so keys with the same id are
 * equal and hash alike.
 */
package com.melvitix.pe.service.session;

import com.melvitix.pe.service.id.SessionIdFactory;

public class SessionKey {
    /**
     * A single id factory is shared by all keys.
     */
    private static SessionIdFactory idFactory = new SessionIdFactory();
    private String key;

    SessionKey() {
        key = (String) idFactory.generate();
    }

    public String getKey() {
        return key;
    }

    public int hashCode() {
        return key.hashCode();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SessionKey)) return false;

        SessionKey obj2 = (SessionKey) obj;
        return key.equals(obj2.key);
    }
}
