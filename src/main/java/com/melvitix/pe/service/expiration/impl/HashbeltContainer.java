package com.melvitix.pe.service.expiration.impl;

import java.util.Iterator;

/**
 * One belt of a hashbelt expiration system: the entries that expire together.
 */
public interface HashbeltContainer {

    public Object get(Object key);

    public void put(Object key, Object value);

    public Object remove(Object key);

    public int size();

    public Iterator getKeys();
}
