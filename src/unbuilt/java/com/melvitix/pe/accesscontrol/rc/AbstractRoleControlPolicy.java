/*
 * Permits a request only when the role the context requires passes a subclass's role check. permit
 * asks the configured RoleResolver for the required role. It takes the user's role unless the user
 * is missing or logged out, and hands both roles to checkRole, which throws to deny. A missing or
 * logged-out user reaches checkRole as a null user role, unless rejectInvalidUser is set, in which
 * case permit throws before checkRole runs.
 */
package com.melvitix.pe.accesscontrol.rc;

import com.melvitix.pe.accesscontrol.AbstractPolicy;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.Role;
import com.melvitix.pe.core.User;

public abstract class AbstractRoleControlPolicy extends AbstractPolicy {

    private RoleResolver roleResolver;

    private boolean rejectInvalidUser = false;

    private static String invalidUserKey = "role.invalid_user";

    /**
     * @see com.melvitix.pe.accesscontrol.AbstractPolicy#permit(com.melvitix.pe.core.Context)
     */
    @Override
    public void permit(Context context) throws PeException {

        final Role requiredRole = getRoleResolver().resolve(context);
        final User user = context.getUser();
        Role userRole = null;
        if (user == null || user.isLogout()) {
            // 没有用户或者用户已经注销
            if (rejectInvalidUser) {
                // The message argument is the required role's name, or null when the resolver
                // returned no role.
                throw new RoleViolationException(invalidUserKey, new Object[] { requiredRole == null ? null : requiredRole.getName() });
            }
        } else {
            userRole = user.getRole();
        }
        checkRole(requiredRole, userRole);

    }

    protected abstract void checkRole(Role requiredRole, Role userRole) throws PeException;

    /**
     * @return Returns the roleResolver.
     */
    public RoleResolver getRoleResolver() {
        return roleResolver;
    }

    /**
     * RoleResolver
     *
     * @param roleResolver The roleResolver to set.
     */
    public void setRoleResolver(RoleResolver roleResolver) {
        this.roleResolver = roleResolver;
    }

    /**
     * @param b whether a missing or logged-out user is rejected
     */
    public void setRejectInvalidUser(boolean b) {
        rejectInvalidUser = b;
    }

}
