/*
 * A transaction role group used as a pool: a lookup by name throws instead of returning null, and
 * isRelated tests roles against each other by recursing through groups.
 */
package com.melvitix.pe.accesscontrol.rc.support;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.Role;
import com.melvitix.pe.core.RoleGroup;

import java.util.Iterator;

/**
 * 角色池。
 * 它同时也可以作为RoleGroup，RoleGroup.members()得到所有交易角色
 */
public class RolePool extends SimpleTrsGroupRole {
    
    /**
     * @see com.melvitix.pe.core.RoleGroup#getRole(java.lang.String)
     */
    public Role getRole(String name) {
        Role result = super.getRole(name);
        // The message key ends with the missing name, for example
        // "cannot_get_role_from_pool_for_T100".
        if (result == null) {
            throw new PeRuntimeException("cannot_get_role_from_pool_for_" + name);
        }
        return result;
    }
    
    /**
     * 判断两个角色是否有相关性：角色组只要有一个成员与子角色相关即相关，
     * 具体角色则由子角色是否包含它来决定。
     * 
     * @param mainRole
     * @param subRole
     * @return
     */
    public static boolean isRelated (Role mainRole, Role subRole) {
        if (mainRole instanceof RoleGroup) {
            final Iterator it = ((RoleGroup) mainRole).members();
            while (it.hasNext()) {
                if (isRelated((Role) it.next(), subRole)) {
                    // 相关则返回true
                    return true;
                }
            }
            // An empty group, or one where no member is related, yields false.
            return false;
        } else {
            // For a leaf role the test runs as subRole.implies(mainRole), not the other way round.
            return subRole.implies(mainRole);
        }
    }
    
}
