/*
 * HashMap-backed ResourceList whose add and remove hooks do nothing, so items are stored as given.
 */
package com.melvitix.pe.accesscontrol;

public class HashMapResourceList extends AbstractHashMapResourceList {
	protected void preAdd(String uniqueId, ResourceItem oldItem,
			ResourceItem newItem) {
	}

	protected void preRemove(String uniqueId, ResourceItem item) {
	}
}
