package com.melvitix.pe.action;

import com.melvitix.pe.accesscontrol.ResourceList;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.User;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Log out the system. It will do following things:<br>
 * 1. write access log<br>
 * 2. notify the user <br>
 * 3. unregister the user in the ResourceList
 * 
 * 
 */

public class LogoutAction extends AbstractExecutableAction {
	private ResourceList successResourceList;
	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * With no user in the context this does nothing, so a repeated logout is harmless.
	 */
	public void execute(Context context) throws PeException {
		User user = context.getUser();
		if (user != null) {
			// The access log is written while the user is still registered and not yet marked as
			// logged out.
			writeAccessLog(context);
			user.setLogout(true);
			unRegisterUserAfterLogout(user);
			user.logout();
		}
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	protected void writeAccessLog(Context context) throws PeException {

	}

	protected void unRegisterUserAfterLogout(User user) {
		getSuccessResourceList().remove(user.getUniqueId());
	}

	public ResourceList getSuccessResourceList() {
		return successResourceList;
	}

	public void setSuccessResourceList(ResourceList registry) {
		successResourceList = registry;
	}

}
