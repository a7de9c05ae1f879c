package com.melvitix.pe.service.expiration.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Belt kept in a linked hash map (insertion order); safe for the rotating thread and the callers.
 */
public class HashlistBasedHashbeltContainer implements HashbeltContainer {

    private Map map = new LinkedHashMap();

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, value);
    }

    public synchronized Object remove(Object key) {
        return map.remove(key);
    }

    public synchronized int size() {
        return map.size();
    }

    /**
     * Iterates over a copy of the keys, so the belt may change meanwhile.
     */
    public synchronized Iterator getKeys() {
        return new ArrayList(map.keySet()).iterator();
    }
}
