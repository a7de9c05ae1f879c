package com.melvitix.pe.service.expiration.impl;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Expiration by hash belts: for_ belts, index 0 the freshest. Every msPerBelt ms the oldest belt
 * (the last) is dropped, each of its values goes to the handler, and a fresh belt comes in at
 * index 0. A get puts the value back into the freshest belt ("updating").
 */
public class UpdatingHashbeltExpirationSystem {

    /** The belts, index 0 = freshest. */
    protected HashbeltContainer[] do_;

    /** Number of belts. */
    protected int for_;

    private SimpleExpirationHandler handler;

    private Timer timer;

    public UpdatingHashbeltExpirationSystem(int beltCount, int msPerBelt, SimpleExpirationHandler handler) {
        this.for_ = beltCount;
        this.handler = handler;
        do_ = new HashbeltContainer[beltCount];
        for (int i = 0; i < beltCount; i++) {
            do_[i] = createContainer();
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
        return do_;
    }

    /**
     * Drops the oldest belt, hands its values to the handler and adds a fresh belt in front.
     */
    protected void rotate() {
        HashbeltContainer expired;
        synchronized (this) {
            expired = do_[for_ - 1];
            System.arraycopy(do_, 0, do_, 1, for_ - 1);
            do_[0] = createContainer();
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
    protected HashbeltContainer a(Object key) {
        if (key == null) return null;
        for (int i = 0; i < for_; i++) {
            HashbeltContainer c = do_[i];
            if (c.get(key) != null) return c;
        }
        return null;
    }

    /**
     * Returns the belt that holds the key, looking at the given index first, or null.
     */
    protected HashbeltContainer if_(Object key, int index) {
        if (key == null) return null;
        if (index >= 0 && index < for_ && do_[index].get(key) != null) return do_[index];
        return a(key);
    }

    public void put(Object key, Object value) {
        HashbeltContainer last = if_(key, 0);
        if (last != null) last.remove(key);
        do_[0].put(key, value);
    }

    public Object get(Object key) {
        HashbeltContainer c = a(key);
        if (c == null) return null;
        Object value = c.remove(key);
        do_[0].put(key, value);
        return value;
    }

    public Object remove(Object key) {
        HashbeltContainer c = a(key);
        return c == null ? null : c.remove(key);
    }
}
