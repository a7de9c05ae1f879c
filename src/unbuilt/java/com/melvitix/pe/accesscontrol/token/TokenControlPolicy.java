/*
 * Admits a request only when the TokenManager reports a matching, unexpired token; otherwise it
 * throws a ValidationException whose message key depends on the failure. Status 1 passes. Status
 * -1 means a matching but expired token and uses timeoutMessageKey when that is set, else
 * messageKey. Any other status, including 0 for no token, uses dynamicPasswordMessageKey when the
 * context's dynamicPassword flag is true, else messageKey. Each exception carries the status as
 * its single argument.
 */
package com.melvitix.pe.accesscontrol.token;

import com.melvitix.pe.accesscontrol.AbstractPolicy;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.ValidationException;

public class TokenControlPolicy extends AbstractPolicy {

    /**
     * Must be set before permit is called.
     */
    private TokenManager tokenManager;
    
    private String messageKey = "validation.invalid_token";
    
    /**
     * It has no default, so expired tokens fall back to messageKey until a key is set.
     */
    private String timeoutMessageKey;
    
    private String dynamicPasswordMessageKey = "validation.invalid_dynamicPassword";

    /**
     * @see com.melvitix.pe.accesscontrol.AbstractPolicy#permit(com.melvitix.pe.core.Context)
     */
    public void permit(Context context) throws PeException {
        int status = tokenManager.verifyToken(context);
        if (status == 1) {
            return;
        } else if (status == -1) {
            if (timeoutMessageKey != null) {
                throw new ValidationException(timeoutMessageKey, new Object[] { new Integer(status) });
            }
            throw new ValidationException(messageKey, new Object[] { new Integer(status) });
        } else {
            // A missing dynamicPassword entry counts as false.
            Boolean dynamicPassword = (Boolean) context.getData("dynamicPassword");
            if (dynamicPassword != null && dynamicPassword.booleanValue()) {
                throw new ValidationException(dynamicPasswordMessageKey, new Object[] { new Integer(status) });
            }
            throw new ValidationException(messageKey, new Object[] { new Integer(status) });
        }
    }

    /**
     * @param tokenManager The tokenManager to set.
     */
    public void setTokenManager(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    /**
     * @param messageKey The messageKey to set.
     */
    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    /**
     * @param dynamicPasswordMessageKey The dynamicPasswordMessageKey to set.
     */
    public void setDynamicPasswordMessageKey(String dynamicPasswordMessageKey) {
        this.dynamicPasswordMessageKey = dynamicPasswordMessageKey;
    }

    /**
     * @param timeoutMessageKey The timeoutMessageKey to set.
     */
    public void setTimeoutMessageKey(String timeoutMessageKey) {
        this.timeoutMessageKey = timeoutMessageKey;
    }
}
