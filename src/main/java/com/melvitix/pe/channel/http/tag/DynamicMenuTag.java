/*
 * Iterates, as a JSTL loop tag, over the menu items the current user may see. prepare runs before
 * the first hasNext. It fetches the role pool and menu beans by name from the application context
 * stored in the request and takes the role of the session's _USER. The menu then fills a list with
 * the resolved items, and hasNext and next walk that list.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.accesscontrol.rc.support.IRolePool;
import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.channel.http.Menu;
import com.melvitix.pe.core.Role;
import com.melvitix.pe.core.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.core.LoopTagSupport;

import org.springframework.context.ApplicationContext;

/**
 * 根据当前用户的角色和权限，动态过滤和显示菜单项
 *
 */
public class DynamicMenuTag extends LoopTagSupport {
  
	/**
	 * Set only by prepare; hasNext and next depend on it.
	 */
	private Iterator it;
	private String rolePool = "rolePool";
	private String menuName = "menuTree";
	
	
	protected boolean hasNext() throws JspTagException {
		return it.hasNext();
	}

	protected Object next() throws JspTagException {
	
		return it.next();
	}

	protected void prepare() throws JspTagException {
		//取得RolePool
		ApplicationContext wc = (ApplicationContext) pageContext.getRequest().getAttribute(Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
		IRolePool rolePool = (IRolePool) wc.getBean(this.rolePool);
		//取得用户角色
		User user = (User) pageContext.getSession().getAttribute(
				"_USER");
		Role userRole = user.getRole();
		//取得原始菜单
		Menu topMenu = (Menu) wc.getBean(menuName);
		//生成实际用户菜单项
		List result = new ArrayList();
		topMenu.resolveDynamicMenuItem(result, rolePool, userRole);
		it = result.iterator();	
	}
	public void setRolePool(String rolePool) {
		this.rolePool = rolePool;
	}
	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}
}
