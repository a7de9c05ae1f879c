/*
 * A transaction role group whose members can be given as plain names, each of which is wrapped in
 * a new TransactionRole.
 */
package com.melvitix.pe.accesscontrol.rc.support;

import com.melvitix.pe.core.Role;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 简单的交易角色组
 */
public class SimpleTrsGroupRole extends TransactionGroupRole {

    public void addMember(String roleName) {
        TransactionRole r = new TransactionRole();
        r.setName(roleName);
        getRoles().add(r);
    }

    public void setRoles(List roleNames) {
        List roles = new ArrayList(roleNames.size());
        for (Iterator it = roleNames.iterator(); it.hasNext();) {
            // Role objects are kept as they are, strings become TransactionRoles, and any other
            // element is silently dropped; the input order is kept.
            Object object = it.next();
            if (object instanceof Role) {
                roles.add(object);
            } else if (object instanceof String) {
                TransactionRole role = new TransactionRole();
                String s = (String) object;
                role.setName(s);
                roles.add(role);
            }
        }
        super.setRoles(roles);
    }

}
