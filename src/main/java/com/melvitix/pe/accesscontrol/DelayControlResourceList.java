/*
 * Resource list whose add hook carries a counter forward from an existing item.
 */
package com.melvitix.pe.accesscontrol;

public class DelayControlResourceList extends AbstractHashMapResourceList {

	protected void preAdd(String uniqueId, ResourceItem curItem, ResourceItem newItem) {
		// With no existing item the new counter is untouched; otherwise it becomes old plus one,
		// e.g. 2 gives 3.
		if (curItem != null) {
			int counter = ((DelayControlItem)curItem).getCounter();
			((DelayControlItem)newItem).setCounter(counter + 1);
		}
	}

	protected void preRemove(String uniqueId, ResourceItem curItem) {
	}

}
