package com.melvitix.pe.accesscontrol.rc;

import com.melvitix.pe.accesscontrol.AbstractPolicy;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.Role;
import com.melvitix.pe.core.User;

/**
 * An abstract implementation of role based access control. It delegates role
 * check to {@link #checkRole checkRole}.
 * 角色访问控制管理
 */
public abstract class AbstractRoleControlPolicy extends AbstractPolicy {
	
    private RoleResolver roleResolver;
    
    /**
     * 是否拒绝非法用户，默认false
     */
    private boolean rejectInvalidUser = false;
    
    /**
     * 非法用户的校验键值
     */
    private static final String INVALID_USER = "role.invalid_user";
    
    /**
     * Authorization follows this process:
     * 
     * <ol>
     *   <li>Resolve required role of the given context</li>
     *   <li>If the {@link Context#getUser context user} is null or logged out:
     *     <ol>
     *       <li>If {@link #setRejectInvalidUser rejectInvalidUser} is true, reject it</li>
     *       <li>Let the user role empty</li>
     *     </ol>
     *   </li>
     *   <li>Check if the user role is allowed operation on the required role</li>
     * </ol>
     */
    public void permit(Context context) throws PeException {
        // The role is resolved before the user check because the rejection messages below use
        // role.getName(); a null role is named null there.
        Role role = getRoleResolver().resolve(context);
        User user = context.getUser();
        Role currentUserRole = null;
        // With rejectInvalidUser false, a null or logged-out user is not rejected here;
        // currentUserRole stays null and is passed on to checkRole.
        if ( user == null || user.isLogout() ) {
			if (rejectInvalidUser)
				if (user != null){
					StringBuilder sb = new StringBuilder();
					// The message argument is role name, user id and logout flag joined by "/",
					// e.g. role "transfer", user "u1" gives "transfer/u1/true".
					sb.append(role == null ? null : role.getName()).append("/").append(user.getUserId()).append("/").append(user.isLogout());
					throw new RoleViolationException(INVALID_USER,
							new Object[] { sb.toString() });
				}else throw new RoleViolationException(INVALID_USER, new Object[] { role == null ? null : role.getName() });
		} else {
			currentUserRole = user.getRole();
		}
        // Reached for every user that was not rejected, so checkRole implementations must accept a
        // null userRole.
        checkRole(role, currentUserRole);
    }
    
    /**
     * Check if the user role is allowed operation on the required role. Subclass
     * should implements this according to different access control patterns.
     * 该方法在各实现类中实现
     * @param requiredRole who can do
     * @param userRole what it can do
     * @throws PeException if the access is denied
     */
    protected abstract void checkRole(Role requiredRole, Role userRole) throws PeException;
    
    public RoleResolver getRoleResolver() {
        return roleResolver;
    }

    public void setRoleResolver(RoleResolver roleResolver) {
        this.roleResolver = roleResolver;
    }

    /**
     * Set whether to reject invalid user, that is, user is null or logged out.
     * 
     * @param rejectInvalidUser whether to reject invalid user
     */
	public void setRejectInvalidUser(boolean rejectInvalidUser) {
		this.rejectInvalidUser = rejectInvalidUser;
	}
}
