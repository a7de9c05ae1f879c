/*
 * ResourceList that stores nothing: get returns null, and find returns null rather than an empty
 * map.
 */
package com.melvitix.pe.accesscontrol;

import java.util.Map;

public class DummyResourceList implements ResourceList {
	public void add(String uniqueId, ResourceItem item) {
	}

	public void remove(String uniqueId) {
	}

	public ResourceItem get(String uniqueId) {
		return null;
	}

	public Map find(String pattern) {
		return null;
	}
}
