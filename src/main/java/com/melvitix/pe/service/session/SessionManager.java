/*
 * Creates and retrieves sessions through a SessionExpirationSystem keyed by session id. It acts as
 * the default SessionListener, so an invalidated session is removed from that system. The total
 * expiry time is split across 30 belts, and init rebuilds the expiration system from it, both at
 * construction and on every setExpiredTime. Looking up an existing session marks it as not new,
 * stamps its access time and moves it within the belts.
 */
package com.melvitix.pe.service.session;

import com.melvitix.pe.service.expiration.impl.HashbeltContainer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manager for sessions.
 */
public class SessionManager implements SessionListener {
// ------------------------------ FIELDS ------------------------------

    private Log log;

    private SessionExpirationSystem expirationSystem;

    /**
     * This value is shared by every manager. It is also set as each new session's max inactive
     * interval, which places new sessions at container index 0.
     */
    private static int beltCount = 30;
    private int expiredTime;  // second

    private SessionListener listener;

    // --------------------------- CONSTRUCTORS ---------------------------

    public SessionManager() {
        log = LogFactory.getLog(SessionManager.class);

        // 1800 seconds in total, which init turns into 60 000 ms per belt.
        expiredTime = 1800;
        listener = this;

        init();
    }

    // --------------------- GETTER / SETTER METHODS ---------------------

    public void setListener(SessionListener listener) {
        // Only sessions created afterwards get the new listener. If that listener does not call
        // back here, those sessions are no longer removed from the expiration system when
        // invalidated.
        this.listener = listener;
    }

    public void setExpiredTime(int expiredTime) {
        this.expiredTime = expiredTime;
        init();
    }

    // ------------------------ OTHER METHODS ------------------------

    public void init() {
        // milliseconds covered by each belt
        int secperbelt = (int) ((expiredTime / (double) beltCount) * 1000);

        // This replaces the whole system, so sessions held by the previous one can no longer be
        // found through getSession. For example, expiredTime 10 gives 10 / 30 * 1000 = 333 ms per
        // belt.
        expirationSystem = new SessionExpirationSystem(beltCount, secperbelt);
    }

    public Session newSession() {
        return lookup(null, true);
    }

    public Session getSession(String id) {
        // Returns null for an unknown id rather than creating a session.
        return lookup(id, false);
    }

    private Session lookup(String id, boolean newif) {
        // get also moves a found session into its computed container.
        SessionImpl session = (SessionImpl) expirationSystem.get(id);

        if (session == null && newif) {
            session = new SessionImpl();
            session.setListener(listener);
            // An interval of 30 equals beltCount, which gives container index 0.
            session.setMaxInactiveInterval(beltCount);

            listener.sessionCreated(new SessionEvent(session));

            // The listener hears of the session before it is stored, so getSession cannot yet find
            // it during sessionCreated.
            expirationSystem.put(session.getId(), session);
        } else if (session != null) {
            // A session that was invalidated but is still stored is rejected here.
            if (!session.isValid()) {
                throw new IllegalStateException("session invalidate, id:" + session.getId());
            }

            session.setNew(false);
            session.updateLastAccessed();
        }

        return session;
    }

    public int totalOfSession() {
        HashbeltContainer[] containers = expirationSystem.getContainers();
        int n = 0;

        for (int i = 0; i < containers.length; i++) {
            HashbeltContainer hashbeltContainer = containers[i];
            // Sums the entry counts of all containers.
            n += hashbeltContainer.size();
        }

        return n;
    }

    protected HashbeltContainer[] getContainers() {
        return expirationSystem.getContainers();
    }

    protected void removeSession(Session session) {
        expirationSystem.remove(((SessionImpl) session).getId());
    }

    // --------------------- Interface SessionListener ---------------------

    public void sessionCreated(SessionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("new " + event.getSession());
        }
    }

    public void sessionDestroyed(SessionEvent event) {
        // Called from SessionImpl.invalidate after all attributes have been unbound.
        removeSession(event.getSession());

        if (log.isDebugEnabled()) {
            log.debug("destroyed " + event.getSession());
        }
    }
}
