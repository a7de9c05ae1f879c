/*
 * Keeps sessions in an array of hashbelt containers and picks each session's container from its
 * max inactive interval. Both put and get move the entry into that computed container, so a lookup
 * also refreshes where the session sits. Expiry itself is left to the superclass, which is given a
 * SessionExpirationHandler that invalidates the session.
 */
package com.melvitix.pe.service.session;

import com.melvitix.pe.service.expiration.impl.HashbeltContainer;
import com.melvitix.pe.service.expiration.impl.HashlistBasedHashbeltContainer;
import com.melvitix.pe.service.expiration.impl.UpdatingHashbeltExpirationSystem;

public class SessionExpirationSystem extends UpdatingHashbeltExpirationSystem {
    public SessionExpirationSystem(int beltCount) {
        super(beltCount, 60 * 1000, new SessionExpirationHandler());
    }

    public SessionExpirationSystem(int beltCount, int ms) {
        super(beltCount, ms, new SessionExpirationHandler());
    }

    protected HashbeltContainer createContainer() {
        return new HashlistBasedHashbeltContainer();
    }

    protected HashbeltContainer[] getContainers() {
        return containers;
    }

    public void put(Object key, Object obj) {
        // obj must be a Session, or the cast fails before anything is stored.
        int curidx = calculateIndex((Session) obj);

        // Removing any earlier entry first keeps a re-put key from sitting in two containers.
        HashbeltContainer lastCnt = findContainer(key, curidx);
        if (lastCnt != null) {
            lastCnt.remove(key);
        }

        HashbeltContainer cur = containers[curidx];
        cur.put(key, obj);
    }

    /**
     * Look up an object
     *
     * @param key Identifier
     * @return The value mapped to the given identifier
     */
    public Object get(Object key) {
        HashbeltContainer cont = findContainer(key);
        if (cont == null) return null;

        Session session = (Session) cont.get(key);
        // Removing and re-adding moves the session into its computed container, as if it were
        // newly put.
        cont.remove(key);

        int curidx = calculateIndex(session);
        HashbeltContainer cur = containers[curidx];
        cur.put(key, session);

        return session;
    }

    private int calculateIndex(Session session){
        // With beltCount 30, a timeout of 10 gives index 20 and a timeout of 30 gives index 0.
        int timeout = session.getMaxInactiveInterval();

        // Timeouts of zero, negative or above beltCount all map to index 0.
        return (timeout > 0 && timeout <= beltCount) ? (beltCount - timeout) : 0;
    }
}
