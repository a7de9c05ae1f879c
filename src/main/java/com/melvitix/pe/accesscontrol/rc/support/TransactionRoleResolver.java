package com.melvitix.pe.accesscontrol.rc.support;

import com.melvitix.pe.accesscontrol.rc.RoleResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.Role;

/**
 * Resolves transaction id to transaction role. This implementation
 * simply assigns transaction id to role name.
 * 通过事务的Id来获取事务的角色 ： 就是将transactionId赋值给roleName
 */
public class TransactionRoleResolver implements RoleResolver {

    /***
     * 将transactionId赋值给roleName
     */
	public Role resolve(Context context) {
		// A new role is built on every call, named with whatever getTransactionId returns,
		// including null.
		TransactionRole role = new TransactionRole();
		role.setName(context.getTransactionId());
		return role;
	}
    
}
