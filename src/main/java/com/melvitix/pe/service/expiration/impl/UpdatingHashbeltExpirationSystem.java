package com.melvitix.pe.service.expiration.impl;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Expiration by hash belts: beltCount belts, index 0 the freshest. Every msPerBelt ms the oldest belt
 * (the last) is dropped, each of its values goes to the handler, and a fresh belt comes in at
 * index 0. A get puts the value back into the freshest belt ("updating").
 */
public class UpdatingHashbeltExpirationSystem {

    /** The belts, index 0 = freshest. */
    protected HashbeltContainer[] containers;

    /** Number of belts. */
    protected int beltCount;

    private SimpleExpirationHandler handler;

    private Timer timer;

    public UpdatingHashbeltExpirationSystem(int beltCount, int msPerBelt, SimpleExpirationHandler handler) {
        this.beltCount = beltCount;
        this.handler = handler;
        containers = new HashbeltContainer[beltCount];
        for (int i = 0; i < beltCount; i++) {
            containers[i] = createContainer();
        }
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                rotate();
            }
        }, msPerBelt, msPerBelt);
    }

    protected HashbeltContainer createContainer() {
        return new HashlistBasedHashbeltContainer();
    }

    protected HashbeltContainer[] getContainers() {
        return containers;
    }

    /**
     * Drops the oldest belt, hands its values to the handler and adds a fresh belt in front.
     */
    protected void rotate() {
        HashbeltContainer expired;
        synchronized (this) {
            expired = containers[beltCount - 1];
            System.arraycopy(containers, 0, containers, 1, beltCount - 1);
            containers[0] = createContainer();
        }
        for (Iterator it = expired.getKeys(); it.hasNext();) {
            Object value = expired.remove(it.next());
            try {
                handler.expire(value);
            } catch (RuntimeException e) {
                // an entry that cannot be expired does not stop the others
            }
        }
    }

    /**
     * Returns the belt that holds the key, or null.
     */
    protected HashbeltContainer findContainer(Object key) {
        if (key == null) return null;
        for (int i = 0; i < beltCount; i++) {
            HashbeltContainer c = containers[i];
            if (c.get(key) != null) return c;
        }
        return null;
    }

    /**
     * Returns the belt that holds the key, looking at the given index first, or null.
     */
    protected HashbeltContainer findContainer(Object key, int index) {
        if (key == null) return null;
        if (index >= 0 && index < beltCount && containers[index].get(key) != null) return containers[index];
        return findContainer(key);
    }

    public void put(Object key, Object value) {
        HashbeltContainer last = findContainer(key, 0);
        if (last != null) last.remove(key);
        containers[0].put(key, value);
    }

    public Object get(Object key) {
        HashbeltContainer c = findContainer(key);
        if (c == null) return null;
        Object value = c.remove(key);
        containers[0].put(key, value);
        return value;
    }

    public Object remove(Object key) {
        HashbeltContainer c = findContainer(key);
        return c == null ? null : c.remove(key);
    }
}
