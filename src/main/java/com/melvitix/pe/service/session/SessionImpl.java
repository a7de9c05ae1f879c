/*
 * Holds one session's attributes, id, timestamps and flags. Once invalidate has run, most
 * accessors throw IllegalStateException, while the id, timestamps and max inactive interval stay
 * readable. Values that implement SessionBindingListener are told when they are bound or removed.
 * invalidate unbinds all of them, marks the session invalid and then tells its SessionListener,
 * which for SessionManager removes the session from expiration tracking.
 */
package com.melvitix.pe.service.session;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Simple implementation of interface Session.
 */
public class SessionImpl implements Session {
// ------------------------------ FIELDS ------------------------------

    private SessionListener listener;

    /**
     * Maps names to values; invalidate empties it.
     */
    private HashMap attributes;
    private SessionKey key;

    /**
     * Stays zero until set, and SessionExpirationSystem maps zero to container index 0.
     */
    private int maxInactiveInterval = 0;
    private long creationTime;
    private long lastAccessedTime;

    /**
     * True from construction until SessionManager retrieves the session again and calls
     * setNew(false).
     */
    private boolean newFlag;
    private boolean valid;

// --------------------------- CONSTRUCTORS ---------------------------

    /**
     * Use <code>SessionManager.newSession()</code> instead.
     */
    protected SessionImpl() {
        attributes = new HashMap();
        // Each new session gets a freshly generated id from the factory shared by all SessionKey
        // instances.
        key = new SessionKey();

        newFlag = true;
        valid = true;
        creationTime = System.currentTimeMillis();
        lastAccessedTime = creationTime;
    }

// --------------------- GETTER / SETTER METHODS ---------------------

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

// --------------------- Interface Session ---------------------

    public Iterator getAttributeNames() {
        if (!isValid()) {
            throw new IllegalStateException("session invalidate, id:" + getId());
        }

        // The iterator walks the live key set, so setting or removing attributes while iterating
        // can make the next HashMap iterator step throw ConcurrentModificationException.
        return attributes.keySet().iterator();
    }

    public void setAttribute(String name, Object value) {
        if (!isValid()) {
            throw new IllegalStateException("session invalidate, id:" + getId());
        }

        attributes.put(name, value);

        // The value is stored before it is notified, so getAttribute called inside valueBound
        // already returns it.
        if (value instanceof SessionBindingListener) {
            ((SessionBindingListener) value).valueBound(new SessionBindingEvent(this, name, value));
        }
    }

    public Object getAttribute(String name) {
        if (!isValid()) {
            throw new IllegalStateException("session invalidate, id:" + getId());
        }

        return attributes.get(name);
    }

    public void removeAttribute(String name) {
        if (!isValid()) {
            throw new IllegalStateException("session invalidate, id:" + getId());
        }

        // A name that is absent yields null, so no unbind event fires.
        Object obj = attributes.remove(name);

        if (obj instanceof SessionBindingListener) {
            ((SessionBindingListener) obj).valueUnBound(new SessionBindingEvent(this, name, obj));
        }
    }

    public long getCreationTime() {
        if (!isValid()) {
            throw new IllegalStateException("session invalidate, id:" + getId());
        }

        return creationTime;
    }

    public void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public String getId() {
        return key.getKey();
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /**
     * SessionManager calls this on each successful lookup of an existing session.
     */
    protected void updateLastAccessed() {
        lastAccessedTime = System.currentTimeMillis();
    }

    public boolean isNew() {
        if (!isValid()) {
            throw new IllegalStateException("session invalidate, id:" + getId());
        }

        return newFlag;
    }

    protected void setNew(boolean flag) {
        newFlag = flag;
    }

    /**
     * Return true if this session has not been invalidated.
     *
     * @return whether the session is still valid
     */
    protected boolean isValid() { return valid;   }

    /**
     * A second call throws IllegalStateException, because valid is already false.
     */
    public void invalidate() {
        if (!isValid()) {
            throw new IllegalStateException("session invalidate, id:" + getId());
        }

        // Unbind all SessionBindingListeners; iterate over a copy since removal modifies the map
        for (Iterator it = new ArrayList(attributes.keySet()).iterator(); it.hasNext();) {
            // Unbinding must happen before valid becomes false, because removeAttribute throws on
            // an invalid session.
            removeAttribute((String)it.next());
        }

        valid = false;

        // For a SessionManager listener this removes the session from its expiration system.
        if (listener != null) listener.sessionDestroyed(new SessionEvent(this));
    }

// -------------------------- OTHER METHODS --------------------------

    public String toString() {
        // totalAlive is whole seconds since creation, so 90 500 ms gives 90. There is no validity
        // check, so this still works after invalidation.
        return "Session[id=" + key.getKey() + ",totalAlive=" + ((System.currentTimeMillis() - creationTime) / 1000) +
            "sec,lastAccess=" + new Timestamp(lastAccessedTime) + "]" +
            (attributes.isEmpty() ? "" : (", with attributes: " + attributes));
    }

}
