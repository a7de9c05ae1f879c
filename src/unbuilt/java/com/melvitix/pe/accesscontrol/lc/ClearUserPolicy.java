/*
 * Logs out the context's user: removes their entry from the success list, calls logout, then
 * clears the user from the context. Without a user it does nothing.
 */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.accesscontrol.AbstractPolicy;
import com.melvitix.pe.accesscontrol.ResourceList;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.User;

public class ClearUserPolicy extends AbstractPolicy {
	private ResourceList successResourceList;

	public void permit(Context context) throws PeException {
		User user = context.getUser();
		if (user != null) {
			unRegisterUserAfterLogout(user);
			user.logout();
			context.setUser(null);
		}
	}

	public void setSuccessResourceList(ResourceList successResourceList) {
		this.successResourceList = successResourceList;
	}

	/**
	 * Overridable step; by default it removes the entry keyed by the user's unique id, and with no
	 * list set it cannot run.
	 */
	protected void unRegisterUserAfterLogout(User user) {
		successResourceList.remove(user.getUniqueId());
	}
}
