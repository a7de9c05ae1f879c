/*
 * Resolves the required role as a new TransactionRole named after the context's transaction id, so
 * each transaction code is its own role.
 */
package com.melvitix.pe.accesscontrol.rc.support;

import com.melvitix.pe.accesscontrol.rc.RoleResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.Role;

/**
 * 默认实现，直接取交易码映射到角色
 */
public class TransactionRoleResolver implements RoleResolver {

    public Role resolve(Context context) {
        TransactionRole r = new TransactionRole();
        r.setName(context.getTransactionId());
        return r;
    }
    
}
