/*
 * A transaction group role whose members can be given either as Role objects or as names, each
 * name wrapped in a new TransactionRole.
 */
package com.melvitix.pe.accesscontrol.rc.support;

import com.melvitix.pe.core.Role;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimpleTrsGroupRole extends TransactionGroupRole {

	/**
	 * 创建Role,并加入角色组
	 * @param roleClassName
	 */
	public void addMember(String roleClassName) {
		TransactionRole role1 = new TransactionRole();
		role1.setName(roleClassName);
		this.getRoles().add(role1);	
	}
		
	public void setRoles(List roles) {
		List list = new ArrayList(roles.size());
		
		// Role entries are kept as they are, strings become named TransactionRoles, and entries of
		// any other type are dropped.
		for (Iterator itr = roles.iterator(); itr.hasNext();) {
			Object role = itr.next();
			
			if (role instanceof Role) {
				list.add((Role) role);
			} else if (role instanceof String) {
				TransactionRole trnRole = new TransactionRole();
				trnRole.setName((String) role);

				list.add(trnRole);
			}
		}

		super.setRoles(list);
	}
}
