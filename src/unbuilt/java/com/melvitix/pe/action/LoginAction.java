package com.melvitix.pe.action;

import com.melvitix.pe.accesscontrol.ResourceList;
import com.melvitix.pe.accesscontrol.lc.UserRegistryItem;
import com.melvitix.pe.accesscontrol.lc.UserRegistryItemImpl;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.User;
import com.melvitix.pe.core.UserManager;
import com.melvitix.pe.validation.ValidationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Authenticates the context's user and records each outcome in the success or failure
 * ResourceList, keyed by the user's unique id.
 */
public class LoginAction extends AbstractExecutableAction {

	private UserManager userManager;
	private ResourceList successResourceList;
	private ResourceList failureResourceList;

	protected Log logger = LogFactory.getLog(getClass());

	public void execute(Context context) throws PeException {

		// A null user gets the same message key as a failed authentication, so callers cannot tell
		// the two apart.
		User user = getUserManager().getUser(context);

		if (user == null) {
			throw new ValidationException("validation.login_failed");
		} else {
			if (getUserManager().authenticate(user, context)) {
				// The user is initialised before it is stored in the context and registered.
				getUserManager().initUser(user, context);
				context.setUser(user);
				registerUserAfterSuccess(user, context.getClientInfo());
			} else {
				registerUserAfterFailure(user, context.getClientInfo());
				throw new ValidationException("validation.login_failed");
			}
		}
	}

	protected void registerUserAfterSuccess(User user, ClientInfo clientInfo) {
		UserRegistryItem ui = new UserRegistryItemImpl();
		ui.setCounter(1);
		ui.setAccessDate(System.currentTimeMillis());
		ui.setUser(user);
		ui.setClientInfo(clientInfo);
		// Clears any earlier failure entry for this id before adding the success entry, which
		// starts with counter 1.
		getFailureResourceList().remove(user.getUniqueId());
		getSuccessResourceList().add(user.getUniqueId(), ui);
	}

	protected void registerUserAfterFailure(User user, ClientInfo clientInfo) {
		String userId = user.getUniqueId();
		// A null id cannot key the failure list, so this is a runtime error rather than a login
		// failure.
		if (null == userId) {
			logger
					.fatal("registerUserAfterFailure should be called only after trying to login to a valid user with a wrong password");
			throw new PeRuntimeException("system.invalid_failure_registry");
		} else {
			UserRegistryItem ui = new UserRegistryItemImpl();
			ui.setCounter(1);
			ui.setAccessDate(System.currentTimeMillis());
			ui.setUser(user);
			ui.setClientInfo(clientInfo);
			getFailureResourceList().add(userId, ui);
		}
	}

	public ResourceList getFailureResourceList() {
		return failureResourceList;
	}

	public ResourceList getSuccessResourceList() {
		return successResourceList;
	}

	public void setFailureResourceList(ResourceList failureResourceList) {
		this.failureResourceList = failureResourceList;
	}

	public void setSuccessResourceList(ResourceList successResourceList) {
		this.successResourceList = successResourceList;
	}

	public UserManager getUserManager() {
		return userManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

}
