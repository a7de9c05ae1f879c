package com.melvitix.pe.action;

import com.melvitix.pe.accesscontrol.ResourceList;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.User;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ends the context's user session and drops its entry from the success ResourceList.
 */
public class LogoutAction extends AbstractExecutableAction {

	private ResourceList successResourceList;

	protected Log logger = LogFactory.getLog(getClass());

	public void execute(Context context) throws PeException {
		User user = context.getUser();
		// With no user in the context, logout does nothing. Otherwise the access log and
		// unregistering run before user.logout().
		if (user != null) {
			writeAccessLog(context);
			unRegisterUserAfterLogout(user);
			user.logout();
		}
	}

	/**
	 * Empty hook; subclasses override it to record the logout.
	 */
	protected void writeAccessLog(Context context) throws PeException {
	}

	protected void unRegisterUserAfterLogout(User user) {
		getSuccessResourceList().remove(user.getUniqueId());
	}

	public ResourceList getSuccessResourceList() {
		return successResourceList;
	}

	public void setSuccessResourceList(ResourceList successResourceList) {
		this.successResourceList = successResourceList;
	}

}
