/*
 * Creates a fresh token through the injected TokenManager when a page loads, whether it is called
 * as a page loader's init or as an action's execute. Both paths do the same thing, and the token
 * manager must be set first.
 */
package com.melvitix.pe.accesscontrol.token;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.Executable;
import com.melvitix.pe.action.PageLoader;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

/**
 * Loader used to generate token on each loading page.
 */
public class TokenPageLoader implements PageLoader, Action, Executable {
	
	private TokenManager tokenManager;
	
	/**
	 * {@inheritDoc}
	 */
	public void execute(Context context) throws PeException {
		tokenManager.createToken(context);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void init(Context context) throws PeException {
		tokenManager.createToken(context);
	}

	public void setTokenManager(TokenManager tokenManager) {
		this.tokenManager = tokenManager;
	}

}
