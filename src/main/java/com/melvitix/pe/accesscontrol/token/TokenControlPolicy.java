package com.melvitix.pe.accesscontrol.token;

import com.melvitix.pe.accesscontrol.AbstractPolicy;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.ValidationException;

/**
 * A policy that validates token using {@link TokenManager}. 
 * policy的校验强制token校验功能
 */
public class TokenControlPolicy extends AbstractPolicy {
    private TokenManager tokenManager;
    private String messageKey = "validation.invalid_token";
    private String timeoutMessageKey;
    private String dynamicPasswordMessageKey = "validation.invalid_dynamicPassword";

    /**
     * Only a return value of 1 passes. Every other value ends in a ValidationException carrying
     * the value as its argument.
     */
    public void permit(Context context) throws PeException {
        int retVal = tokenManager.verifyToken(context);
        //没有错误的情况下直接返回
        if(retVal == 1){
        	return;
        }
        //如果状态为超时
        if(retVal == -1){
        	//且使用了超时信息
        	if(timeoutMessageKey != null){
        		throw new ValidationException(timeoutMessageKey,new Object[] { retVal });
        	}else{
        		throw new ValidationException(messageKey,new Object[] { retVal });
        	}
        }
        //如果在上下文中定义了dynamicPassword，以及dynamicPassword 为真
        Boolean dp = (Boolean) context.getData("dynamicPassword");
        // The null check keeps unboxing from throwing when the flag is absent.
        if(dp != null && dp){
        	throw new ValidationException(dynamicPasswordMessageKey,new Object[] { retVal });
        }else{
        	throw new ValidationException(messageKey,new Object[] { retVal });
        }
    }

    /**
     * Set token manager to verify token. 
     * @param tokenManager an instance of {@link TokenManager}
     */
    public void setTokenManager(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    /**
     * Set the message when token is not found or expired. 
     * By default it is &quot;validation.invalid_token&quot;
     * @param messageKey the message key in messages properties of this contract.
     */
    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    /**
     * Set the message when dynamic password check is fail. 
     * By default it is &quot;validation.invalid_dynamicPassword&quot;
     * @param dynamicPasswordMessageKey the message key in messages properties of this contract.
     */
    public void setDynamicPasswordMessageKey(String dynamicPasswordMessageKey) {
        this.dynamicPasswordMessageKey = dynamicPasswordMessageKey;
    }

    /**
     * Set the message when token is expired. By default it is to use the message mapped to the key set by
     * {@link #setMessageKey}
     * 
     * @param timeoutMessageKey
     *            the message key in messages properties of this contract.
     */
    public void setTimeoutMessageKey(String timeoutMessageKey) {
        this.timeoutMessageKey = timeoutMessageKey;
    }
}
