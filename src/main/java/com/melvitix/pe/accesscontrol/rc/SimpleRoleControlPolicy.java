/*
 * Checks a required role against the current one. A null requirement always passes; otherwise the
 * current role must imply the required one, or a RoleViolationException carrying the required
 * role's name is thrown.
 */
package com.melvitix.pe.accesscontrol.rc;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.Role;

public class SimpleRoleControlPolicy extends AbstractRoleControlPolicy {
	/**
	 * 权限不足异常
	 */
	private static String USER_HAS_NOT_ENOUGH_RIGHTS = "role.user_has_not_enough_rights";
	
	protected void checkRole(Role requiredUserRole, Role currentUserRole) throws PeException {
		if (requiredUserRole == null) {
			return;
		}
		// With no current role, any non-null requirement fails.
		if (currentUserRole == null) {
			throw new RoleViolationException(USER_HAS_NOT_ENOUGH_RIGHTS, new Object[] {requiredUserRole.getName()});
		}
		
		if (currentUserRole.implies(requiredUserRole)) {
			return;
		}
		
		throw new RoleViolationException(USER_HAS_NOT_ENOUGH_RIGHTS, new Object[] {requiredUserRole.getName()});
	}

}
