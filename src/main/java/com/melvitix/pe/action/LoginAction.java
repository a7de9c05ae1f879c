/*
 * Authenticates the user found in the request context and records the outcome in two resource
 * lists keyed by the user's unique id. execute gets the user from the injected UserManager and
 * authenticates it. On success it initializes the user, stores it in the context and moves the
 * user's entry from the failure list to the success list. The user manager and both lists come in
 * through setters and must be set before execute runs.
 */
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
 * Log in the  system. It will do following things:<br>
 * 1. get user and identity<br>
 * 2. authenticate the identity<br>
 * 3. set up the user<br>
 * 4. register the user in the ResourceList
 * 
 * 
 */

public class LoginAction extends AbstractExecutableAction {
    private UserManager userManager;
    private ResourceList successResourceList;
    private ResourceList failureResourceList;

    protected Log logger = LogFactory.getLog(getClass());

    public void execute(Context context) throws PeException {
        User user = getUserManager().getUser(context);
        if (user == null) {
            // An unknown user gets the same message key as a failed authentication, so the caller
            // cannot tell the two cases apart.
            throw new ValidationException("validation.login_failed");
        }

        if (!getUserManager().authenticate(user, context)) {
            // The failure is recorded before the exception, and the user is never placed on the
            // context.
            registerUserAfterFailure(user, context.getClientInfo());
            throw new ValidationException("validation.login_failed");
        }
        // Initialization runs only after authentication succeeds, and before the user becomes
        // visible on the context.
        getUserManager().initUser(user, context);
        context.setUser(user);
        registerUserAfterSuccess(user, context.getClientInfo());
    }

    protected void registerUserAfterSuccess(User user, ClientInfo clientInfo) {
        UserRegistryItem item = new UserRegistryItemImpl();
        // Each registration builds a fresh item with counter 1; whether repeated entries
        // accumulate depends on how ResourceList.add treats an existing key.
        item.setCounter(1);
        item.setAccessDate(System.currentTimeMillis());
        item.setUser(user);
        item.setClientInfo(clientInfo);
        // Removing the failure entry first drops any earlier failed attempts for this id before
        // the success entry is added.
        getFailureResourceList().remove(user.getUniqueId());
        getSuccessResourceList().add(user.getUniqueId(), item);
    }

    protected void registerUserAfterFailure(User user, ClientInfo clientInfo) {
        String uniqueId = user.getUniqueId();
        // Without a unique id there is no key to record the failure under, so this is raised as an
        // unchecked system error rather than a validation error.
        if (uniqueId == null) {
            logger
                .fatal("registerUserAfterFailure should be called only after trying to login to a valid user with a wrong password");
            throw new PeRuntimeException("system.invalid_failure_registry");
        }
        UserRegistryItem item = new UserRegistryItemImpl();
        item.setCounter(1);
        item.setAccessDate(System.currentTimeMillis());
        item.setUser(user);
        item.setClientInfo(clientInfo);
        getFailureResourceList().add(uniqueId, item);

    }

    public ResourceList getFailureResourceList() {
        return failureResourceList;
    }

    public ResourceList getSuccessResourceList() {
        return successResourceList;
    }

    public void setFailureResourceList(ResourceList registry) {
        failureResourceList = registry;
    }

    public void setSuccessResourceList(ResourceList registry) {
        successResourceList = registry;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager manager) {
        userManager = manager;
    }

}
