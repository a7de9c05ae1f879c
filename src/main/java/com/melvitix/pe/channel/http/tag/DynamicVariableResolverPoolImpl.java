/*
 * Looks up resolvers by id in a map supplied through setMap. merge copies another pool's map into
 * this one, replacing entries that have the same id.
 */
package com.melvitix.pe.channel.http.tag;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 简单的变量解析器池实现
 * 
 */
public class DynamicVariableResolverPoolImpl implements
        DynamicVariableResolverPool {

    private Map map;

    @Override
    public DynamicVariableResolver getDynamicVariableResolver(String id) {
        DynamicVariableResolver d = (DynamicVariableResolver) map.get(id);
        return d;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public Map getMap() {
        return map;
    }

    @Override
    public void merge(DynamicVariableResolverPool another) {
        if (map == null) {
            map = new HashMap();
        }
        // The other pool must be of this same class, since its map is read through this cast.
        map.putAll(((DynamicVariableResolverPoolImpl) another).getMap());
    }

}
