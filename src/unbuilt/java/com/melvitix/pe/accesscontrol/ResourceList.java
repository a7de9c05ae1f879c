/*
 * Keyed store of resource items, where find returns the entries whose key matches a pattern.
 */
package com.melvitix.pe.accesscontrol;

import java.util.Map;

public interface ResourceList {
	public void add(String uniqueId, ResourceItem item);

	public void remove(String uniqueId);

	public ResourceItem get(String uniqueId);

	public Map find(String pattern);//Map<String(uniqueId),ResouceItem>
}
