/*
 * Holds a tree of menu entries and flattens the part a user's role may see into a list of maps.
 * setMenus links each child back to this menu, and getNavigator follows those links upward to
 * build a dot-separated path from the root. resolveDynamicMenuItem walks the children depth-first,
 * hides any child whose role is set but unrelated to the user's role or cannot be looked up, and
 * appends one map per shown child.
 */
package com.melvitix.pe.channel.http;

import com.melvitix.pe.accesscontrol.rc.support.IRolePool;
import com.melvitix.pe.accesscontrol.rc.support.RolePool;
import com.melvitix.pe.core.Role;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Menu {

	private String name;

	private String action;

	private String role;

	private List menus;

	private Menu parentMenu = null;

	protected static Log log = LogFactory.getLog(Menu.class); 
	public void setName(String name) {
		this.name = name;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Rows come in pre-order: each shown child's row is added before its own subtree, so a
	 * parent's row always precedes its children's rows, and a hidden child hides its whole
	 * subtree.
	 */
	public void resolveDynamicMenuItem(List result, IRolePool rolePool,
			Role userRole) {
		if (menus != null) {
			Iterator it = menus.iterator();
			while (it.hasNext()) {
				Menu subMenu = (Menu) it.next();
				String subRole = subMenu.getRole();
				// A null or empty role means the item is shown to every user.
				if (subRole != null && subRole.length() > 0) {
					try {
						Role subRoleObj = rolePool.getRole(subRole);
						if (!RolePool.isRelated(subRoleObj, userRole))
							continue;
					} catch (Exception e) {
						// A lookup that throws hides this item and is logged instead of stopping
						// the walk.
						log.warn("pls_config_role: " + subRole,e);
						continue;
					}
				}

				Map dataMap = new HashMap();
				result.add(dataMap);

				dataMap.put("parent", name);
				dataMap.put("name", subMenu.getName());
				// Only a null list makes a leaf; an empty list gives a non-leaf row with nothing
				// beneath it.
				if (subMenu.getMenus() == null) {
					dataMap.put("action", subMenu.getAction());
					dataMap.put("leaf", "true");
				} else {
					dataMap.put("leaf", "false");
					subMenu.resolveDynamicMenuItem(result, rolePool, userRole);
				}
			}
		}
	}

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

	public List getMenus() {
		return menus;
	}

	public void setMenus(List menus) {
		this.menus = menus;
		// Parent links are set only here, so a menu added to the list later has no parent and its
		// navigator starts at itself.
		if(menus!=null){
			Iterator it=menus.iterator();
			while(it.hasNext()){
				Menu menu=(Menu)it.next();
				menu.setParentMenu(this);
			}
		}
	}
	
	public String getNavigator(){
		if(parentMenu==null){
			return name;
		}
		// For a root "main" with child "orders", the child's navigator is "main.orders".
		return  parentMenu.getNavigator() + "."+ name;
	}

	public Menu getParentMenu() {
		return parentMenu;
	}

	private void setParentMenu(Menu parentMenu) {
		this.parentMenu = parentMenu;
	}
	
}
