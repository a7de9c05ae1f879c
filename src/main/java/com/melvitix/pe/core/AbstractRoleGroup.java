package com.melvitix.pe.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @see com.melvitix.pe.core.RoleGroup
 */
public class AbstractRoleGroup extends AbstractRole implements RoleGroup {
	/**
	 * The list keeps insertion order and duplicates, while the map is keyed by name. A second role
	 * with the same name replaces the map entry, but both stay in the list.
	 */
	private List list = new ArrayList(2);
	private Map map = new HashMap(3);

	/**
	 * add a role to the specified role group
	 * @param aRole the specified role
	 */
	public void addMember(Role aRole) {
		this.list.add(aRole);
		this.map.put(aRole.getName(), aRole);
	}
	/**
	 * return all the member role of this role group
	 * @return an Iterator over member role of this role group.
	 */
	public Iterator members() {
		return list.iterator();
	}
	/**
	 * remove a role from this role group
	 * @param aRole the specified role
	 */
	public void removeMember(Role aRole) {
		// Removal from the map is by name, so it can drop a different role that shares this name.
		list.remove(aRole);
		map.remove(aRole.getName());
	}
	/**
	 * check if one role contained in this role group 
	 * @param neededRole  the specified role
	 * @return result of the check
	 */
	public boolean implies(Role neededRole) {
		// A needed group is implied only if every one of its members is. An empty needed group is
		// always implied.
		if (neededRole instanceof RoleGroup) {
		    // every member of the needed group must be implied by this group
			Iterator it = ((RoleGroup) neededRole).members();
			
			while (it.hasNext()) {
				Role neededRole2check = (Role) it.next();
				boolean b = implies(neededRole2check);
				if (b == false)
					return false;
			}
			return true;
		} else {
		    //check if the role above  contains the neededRole.
			Iterator it = members();
			// A single role is implied if any member implies it, so an empty group implies no
			// single role.
			while (it.hasNext()) {
				Role userRole = (Role) it.next();
				if (userRole.implies(neededRole)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public Map getRolesMap() {
		return this.map;
	}
	
	public java.util.List getRoles()
	{
		// Returns the live list. Adding to it directly does not update the name map.
		return this.list;
	}
	
	public void setRoles(java.util.List list)
	{
		// The caller's list is adopted by reference. Later changes to it do not reach the map,
		// which is rebuilt only here.
		this.list = list;
		this.map = new HashMap(list.size());
		for (Iterator it = list.iterator(); it.hasNext();) {
			Role role = (Role) it.next();
			this.map.put(role.getName(), role);
		}
	}
	
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append("RoleGroup ").append(getName()).append(" {");
		if(list!=null)
		{
			List ls=new ArrayList(list);
			
			for (Iterator it = ls.iterator(); it.hasNext();) {
				sb.append(it.next()).append(",");
			}
		}
		sb.append("}");
		
		return sb.toString();
	}
	
	public Role getRole(String roleName) {
		Role role=(Role)map.get(roleName);
		if(role!=null) return role;
		// For a dotted name the exact match is tried first. For example, "a.b.c" then looks up "a"
		// and asks that group for "b.c". A non-group prefix yields null.
		int p=roleName.indexOf('.');
		if(p>=0)
		{
			String firstPart=roleName.substring(0, p);
			role=(Role)map.get(firstPart);
			 if(role instanceof RoleGroup)
			 {
				 return ((RoleGroup)role).getRole(roleName.substring(p+1));
			 }
			 else
				 return null;
			
		}
		else
			return null;
	}
	
}
