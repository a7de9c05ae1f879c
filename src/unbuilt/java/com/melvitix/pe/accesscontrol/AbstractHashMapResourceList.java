/*
 * ResourceList backed by a HashMap in which every operation locks that map, so the subclass hooks
 * preAdd and preRemove run under the same lock as the change they precede. find and getMap copy
 * entries out while holding the lock, so callers iterate their own map rather than the shared one.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.common.util.regex.PatternPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class AbstractHashMapResourceList implements ResourceList {
	private HashMap items = new HashMap();

	public void add(String uniqueId, ResourceItem item) {
		synchronized (items) {
			ResourceItem oldItem = (ResourceItem) items.get(uniqueId);
			// Called before the put with null as oldItem when the key is new, so a subclass can
			// carry state from the replaced item into the new one.
			preAdd(uniqueId, oldItem, item);
			items.put(uniqueId, item);
		}
	}

	protected abstract void preAdd(String uniqueId, ResourceItem oldItem,
			ResourceItem newItem);

	protected abstract void preRemove(String uniqueId, ResourceItem item);

	public void remove(String uniqueId) {
		synchronized (items) {
			ResourceItem oldItem = (ResourceItem) items.get(uniqueId);
			// oldItem is null when the key is absent, and the following remove then leaves the map
			// unchanged.
			preRemove(uniqueId, oldItem);
			items.remove(uniqueId);
		}
	}

	public ResourceItem get(String uniqueId) {
		synchronized (items) {
			return (ResourceItem) items.get(uniqueId);
		}
	}

	/**
	 * Returns a shallow copy, so callers can iterate it without holding the lock.
	 */
	public Object getMap() {
		synchronized (items) {
			return new HashMap(items);
		}
	}

	public Map find(String pattern) {
		Pattern p = null;
		// A null pattern means no filter: every entry is copied into the result.
		if (pattern != null)
			p = PatternPool.getPattern(pattern);
		Map ret = new HashMap();
		synchronized (items) {
			for (Iterator i = items.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				String uniqueId = (String) entry.getKey();
				if (p != null) {
					// matches() needs the whole key to match, not just a part of it; for example,
					// pattern "ab" does not match key "abc", but "ab.*" does.
					if (!p.matcher(uniqueId).matches())
						continue;
				}
				ret.put(uniqueId, entry.getValue());
			}
			return ret;
		}
	}
}
