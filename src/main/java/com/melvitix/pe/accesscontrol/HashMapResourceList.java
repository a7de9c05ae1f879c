/*
 * Resource list keeping the base map behaviour, with empty add and remove hooks.
 */
package com.melvitix.pe.accesscontrol;

public class HashMapResourceList extends AbstractHashMapResourceList {

	protected void preAdd(String uniqueId, ResourceItem curItem, ResourceItem newItem) {
	}

	protected void preRemove(String uniqueId, ResourceItem curItem) {
	}

}
