package com.melvitix.pe.service.session;

import java.util.Iterator;

/**
 * A server-side session of the stream channels, kept by SessionManager.
 */
public interface Session {

    public Object getAttribute(String name);

    public void setAttribute(String name, Object value);

    public void removeAttribute(String name);

    public Iterator getAttributeNames();

    public String getId();

    public long getCreationTime();

    public long getLastAccessedTime();

    public void setMaxInactiveInterval(int interval);

    public int getMaxInactiveInterval();

    public boolean isNew();

    public void invalidate();
}
