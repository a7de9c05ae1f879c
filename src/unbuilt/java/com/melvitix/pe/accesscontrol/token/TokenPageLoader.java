/*
 * Issues a fresh token through the TokenManager both when a page is initialised and when it runs
 * as an action, so a later token check has a token to match.
 */
package com.melvitix.pe.accesscontrol.token;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.Executable;
import com.melvitix.pe.action.PageLoader;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public class TokenPageLoader implements PageLoader, Action, Executable {

    private TokenManager tokenManager;

    /**
     * @see com.melvitix.pe.action.Executable#execute(com.melvitix.pe.core.Context)
     */
    public void execute(Context context) throws PeException {
        // The returned Token is not used here.
        tokenManager.createToken(context);
    }

    /**
     * @see com.melvitix.pe.action.PageLoader#init(com.melvitix.pe.core.Context)
     */
    public void init(Context context) throws PeException {
        tokenManager.createToken(context);
    }

    /**
     * @param tokenManager The tokenManager to set.
     */
    public void setTokenManager(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

}
