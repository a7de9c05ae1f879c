/*
 * Wraps a session as the event source for SessionListener create and destroy notifications.
 */
package com.melvitix.pe.service.session;

import java.util.EventObject;

public class SessionEvent extends EventObject {
    public SessionEvent(Object source) {
        super(source);
    }

    public Session getSession() {
        return (Session) source;
    }
}
