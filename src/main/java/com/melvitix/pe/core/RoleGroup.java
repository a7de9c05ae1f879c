/*
 * Extends Role to a group that can add, remove, iterate and look up member roles by name, and
 * expose them as a list or a map.
 */
package com.melvitix.pe.core;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a group of {@link Role}s
 * 
 */
public interface RoleGroup extends Role {

    void addMember(Role role);

    Iterator members();

    void removeMember(Role role);

    Role getRole(String roleName);

    
    void setRoles(List rolesList);


    List getRoles();

    Map getRolesMap();
}
