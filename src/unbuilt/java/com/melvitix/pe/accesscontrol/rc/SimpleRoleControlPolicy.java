/*
 * Checks the user's role against the required role. A null required role always passes; otherwise
 * the user must hold a role that implies it, or a RoleViolationException carrying the required
 * role's name is thrown.
 */
package com.melvitix.pe.accesscontrol.rc;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.Role;

/**
 * 使用上下文的角色来限制，如果用户没有什么角色，但是上下文有角色，则禁止
 */
public class SimpleRoleControlPolicy extends AbstractRoleControlPolicy {
    
    private static String notEnoughRightsKey = "role.user_has_not_enough_rights";
    

    /**
     * @see com.melvitix.pe.accesscontrol.rc.AbstractRoleControlPolicy#checkRole(com.melvitix.pe.core.Role,
     *      com.melvitix.pe.core.Role)
     */
    protected void checkRole(Role requiredRole, Role userRole) throws PeException {
        if (requiredRole == null) {
            // 未指定所需角色
            return;
        }
        // A missing or logged-out user arrives here as a null role and is refused whenever some
        // role is required.
        if (userRole == null) {
            throw new RoleViolationException(notEnoughRightsKey, new Object[] { requiredRole.getName() });
        } else {
            if (userRole.implies(requiredRole)) {
                // 需要的角色小于拥有的角色，通过
                return;
            } else {
                // 不能通过
                throw new RoleViolationException(notEnoughRightsKey, new Object[] { requiredRole.getName() });
            }
        }
    }
    
}
