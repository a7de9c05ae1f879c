/*
 * Carries the session, attribute name and value to a SessionBindingListener when SessionImpl
 * stores or removes an attribute. The session is held as the event source.
 */
package com.melvitix.pe.service.session;

import java.util.EventObject;

public class SessionBindingEvent extends EventObject {
    private String name;
    private Object value;

    public SessionBindingEvent(Session session, String name, Object value) {
        super(session);
        this.name = name;
        this.value = value;
    }

    public Session getSession() {
        return (Session) source;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
