/*
 * ResourceList whose add carries the retry counter forward: replacing an existing entry sets the
 * new item's counter to the old counter plus one.
 */
package com.melvitix.pe.accesscontrol;

public class DelayControlResourceList extends AbstractHashMapResourceList {
	protected void preAdd(String uniqueId, ResourceItem oldItem,
			ResourceItem newItem) {
		// A first add for a key keeps whatever counter the new item already holds.
		if (oldItem != null) {
			DelayControlItem oldDelayControlItem = (DelayControlItem) oldItem;
			int counter = oldDelayControlItem.getCounter();
			((DelayControlItem) newItem).setCounter(counter + 1);
		}
	}

	protected void preRemove(String uniqueId, ResourceItem item) {
	}
}
