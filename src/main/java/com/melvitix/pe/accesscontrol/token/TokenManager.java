package com.melvitix.pe.accesscontrol.token;

import com.melvitix.pe.core.Context;

/**
 * TokenControlPolicy reads the status from verifyToken, and only 1 lets the request through.
 */
public interface TokenManager {
    
    /**
     * 
     * 
     * @param context
     * @return 0: 不存在Token  1：Token一致且未过期  -1：Token一致但已经过期
     */
    public int verifyToken(Context context);
    
    /**
     * 创建一个Token
     * 
     * @param context
     * @return
     */
    public Token createToken(Context context);
    
}
