/*
 * Keeps a keyed list of online users. Its pre-add and pre-remove hooks log out the user held by
 * the item being replaced or removed.
 */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.accesscontrol.AbstractHashMapResourceList;
import com.melvitix.pe.accesscontrol.ResourceItem;
import com.melvitix.pe.core.User;

public class OnlineUserRegistry extends AbstractHashMapResourceList {

	protected void preAdd(String key, ResourceItem currentItem, ResourceItem newItem) {
		logoutCurrentUser(currentItem);
	}

	protected void preRemove(String key, ResourceItem item) {
		logoutCurrentUser(item);
	}
	
	/**
	 * A null item or a null user is skipped. A non-null item must be a UserRegistryItem, or the
	 * cast fails.
	 */
	private void logoutCurrentUser(ResourceItem currentItem) {
		if (currentItem != null) {
			User user = ((UserRegistryItem) currentItem).getUser();
			
			if (user != null) {
				user.logout();
			}
		}
	}

}
