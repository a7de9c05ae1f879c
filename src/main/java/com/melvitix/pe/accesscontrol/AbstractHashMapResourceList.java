/*
 * Keeps resource items in a map keyed by unique id, and calls the subclass hooks preAdd and
 * preRemove before each change. Every read and write locks the one shared map, so a hook runs
 * while the lock is held and sees the entry as it was before the change. get returns the live
 * item, getMap returns a copy of the whole map, and find returns a new map of the entries whose
 * keys fully match a regular expression.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.common.util.regex.PatternPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractHashMapResourceList implements ResourceList {

    /**
     * This map is also the lock object for every method, and it is never reassigned.
     */
    private HashMap hashMap = new HashMap();

    public AbstractHashMapResourceList() {
        super();
    }

    /** 
     * 此方法在add中、放入新项之前被调用。
     * 
     * 
     */
    protected abstract void preAdd(String uniqueId, ResourceItem oldItem, ResourceItem newItem);

    /**
     * Called from remove with the current entry, which is null when the id is absent, before the
     * entry is dropped.
     */
    protected abstract void preRemove(String uniqueId, ResourceItem removedItem);

    public void add(String uniqueId, ResourceItem item) {
    	synchronized(hashMap){
	        ResourceItem originalItem = (ResourceItem) hashMap.get(uniqueId);
	        // The hook gets the old item, or null for a new id, before put overwrites it.
	        preAdd(uniqueId, originalItem, item);
	        hashMap.put(uniqueId, item);
    	}
    }

    public boolean remove(String uniqueId) {
    	boolean removed;
    	synchronized(hashMap){
	        ResourceItem removedItem = (ResourceItem) hashMap.get(uniqueId);
	        preRemove(uniqueId, removedItem);
	        hashMap.remove(uniqueId);

	        // A remove on an absent id still calls preRemove, but reports false.
	        removed = (removedItem != null);
    	}

        return removed;
    }

    public ResourceItem get(String uniqueId) {
    	synchronized(hashMap){
    		return (ResourceItem) hashMap.get(uniqueId);
    	}
    }

    public Object getMap() {
    	synchronized(hashMap){
    		// Returns a shallow copy, so callers can iterate it without holding the lock; the
    		// items themselves are still shared.
    		return new HashMap(hashMap);
    	}
    }

    public Map find(String regex) {
        // A null regex leaves p null, and then find returns every entry.
        Pattern p = null;
        if (regex != null) {
            p = PatternPool.getPattern(regex);
        }
        
        Map result = new HashMap();
        synchronized(hashMap){
	        Iterator iter = hashMap.entrySet().iterator();
	        while (iter.hasNext()) {
	        	Map.Entry entry = (Map.Entry)iter.next();
	            String key = (String) entry.getKey();
	            if (p != null) {
	                Matcher m = p.matcher(key);
	                // matches() needs the whole key to match, so "user.*" picks "user1" but not
	                // "xuser1".
	                if (!m.matches()) {
	                    continue;
	                }
	            }
	            result.put(key, entry.getValue());
	        }
        }
        
        return result;
    }

}
