/*
 * A ResourceList that keeps nothing: add discards the item, remove always reports false, and get
 * and find always return null, so callers of find get a null map.
 */
package com.melvitix.pe.accesscontrol;

import java.util.Map;

public class DummyResourceList implements ResourceList {

    /**
     * @see com.melvitix.pe.accesscontrol.ResourceList#add(java.lang.String, com.melvitix.pe.accesscontrol.ResourceItem)
     */
    public void add(String uniqueId, ResourceItem item) {

    }

    /**
     * @see com.melvitix.pe.accesscontrol.ResourceList#remove(java.lang.String)
     */
    public boolean remove(String uniqueId) {
        return false;
    }

    /**
     * @see com.melvitix.pe.accesscontrol.ResourceList#get(java.lang.String)
     */
    public ResourceItem get(String uniqueId) {
        return null;
    }
    
    public Map find(String regex) {
        return null;
    }
}
