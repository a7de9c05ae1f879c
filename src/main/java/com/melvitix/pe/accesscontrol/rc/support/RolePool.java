/*
 * Keeps role groups in this pool, creating a TransactionGroupRole named by the group ID the first
 * time that ID is used, and offers a static check of a required role against a user role.
 */
package com.melvitix.pe.accesscontrol.rc.support;

import com.melvitix.pe.core.Role;
import com.melvitix.pe.core.RoleGroup;

import java.util.Iterator;

/**
 * simple role pool
 */
public class RolePool extends SimpleTrsGroupRole implements IRolePool {
	private static final long serialVersionUID = 5034265536037767304L;

	public void addRole2RoleGroup(String groupID,Role role) {
        RoleGroup roleGroup = (RoleGroup)this.getRole(groupID);
        if(roleGroup == null){
            roleGroup = new TransactionGroupRole();
            ((TransactionGroupRole)roleGroup).setName(groupID);
            roleGroup.addMember(role);
            this.addMember(roleGroup);
        }else{
            roleGroup.addMember(role);
        }
    }


    public static boolean isRelated(Role requiredRole, Role userRole) {
       // Searches group members depth first: an empty group gives false, and each leaf calls
       // implies on userRole, so userRole must not be null.
       if (requiredRole instanceof RoleGroup) {
            for (Iterator it = ((RoleGroup)requiredRole).members(); it.hasNext();) {
                Role role = (Role)it.next();
                if (isRelated(role, userRole))
                    return true;
            }
            return false;
        } else {
            return userRole.implies(requiredRole);
        }
    }
   
}
