/*
 * Registry mapping ids to ListResolver instances, filled through setMap or by merging other pools.
 */
package com.melvitix.pe.channel.http.tag;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * <strong>Title: </strong>ListResolverPoolImpl.java<br>
 */
public class ListResolverPoolImpl implements ListResolverPool {
	private Map map;
	
	/**
	 * @see com.melvitix.pe.channel.http.tag.ListResolverPool#getListResolver(java.lang.String)
	 */
	public ListResolver getListResolver(String id) {
		// Returns null for an unknown id; the map must have been set or merged first.
		return (ListResolver) map.get(id);
	}
	
	public void setMap(Map map) {
		this.map = map;
	}
	
	public Map getMap() {
		return this.map;
	}

	/**
	 * @see com.melvitix.pe.channel.http.tag.ListResolverPool#merge(com.melvitix.pe.channel.http.tag.ListResolverPool)
	 */
	public void merge(ListResolverPool another) {
		if (map == null) {
			map = new HashMap();
		}
		
		// Entries from another override entries with the same id; another is cast, so it must be a
		// ListResolverPoolImpl.
		map.putAll(((ListResolverPoolImpl)another).getMap());
	}
}
