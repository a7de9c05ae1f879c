package com.melvitix.pe.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @see com.melvitix.pe.core.RoleGroup
 */
public abstract class AbstractSyncRoleGroup extends AbstractRole implements RoleGroup {
	/**
	 * Members are held only in this name-keyed map. Adding a role with an existing name replaces
	 * it, and member order follows map iteration.
	 */
	private Map map = new ConcurrentHashMap(3);

	public void addMember(Role aRole) {
		
		this.map.put(aRole.getName(), aRole);
	}
	/**
	 * return all the member role of this role group
	 * @return an Iterator over member role of this role group.
	 */
	public Iterator members() {
		// Iterates the live values view, so concurrent additions may or may not appear.
		return map.values().iterator();
	}
	/**
	 * remove a role from this role group
	 * @param aRole the specified role
	 */
	public void removeMember(Role aRole) {
		map.remove(aRole.getName());
	}
	/**
	 * check if one role contained in this role group 
	 * @param neededRole  the specified role
	 * @return result of the check
	 */
	public boolean implies(Role neededRole) {
		// Same rules as AbstractRoleGroup: all members of a needed group must be implied, and any
		// member may imply a single role.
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
		// Returns the live map, not a copy.
		return this.map;
	}
	
	public java.util.List getRoles()
	{
		// A snapshot copy, so changes to it do not affect the group.
		return new ArrayList(map.values());
	}
	
	public void setRoles(List list)
	{
		
		// Replaces the map with a new concurrent map, so iteration stays safe against concurrent
		// changes.
		this.map = new ConcurrentHashMap(list.size());
		for (Iterator it = list.iterator(); it.hasNext();) {
			Role role = (Role) it.next();
			this.map.put(role.getName(), role);
		}
	}
	
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append("RoleGroup ").append(getName()).append(" {");
		if(map!=null)
		{
			Iterator it = map.values().iterator();
			while(it.hasNext())
			{
				sb.append(it.next()).append(",");
			}
		}
		sb.append("}");
		return sb.toString();
	}
    /**
     * Dotted names resolve the same way as in AbstractRoleGroup.getRole.
     */
    public Role getRole(String roleName) {
		Role role=(Role)map.get(roleName);
		if(role!=null) return role;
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
