/*
 * Conditional tag that shows its body only when the session user's role satisfies a role looked up
 * from a Spring ApplicationContext held on the request. The looked-up role name joins the role
 * attributes of all enclosing MenuFilterTag tags with dots. checkRole walks role groups
 * recursively.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.core.Role;
import com.melvitix.pe.core.RoleGroup;
import com.melvitix.pe.core.User;

import java.util.Iterator;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.core.ConditionalTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.springframework.context.ApplicationContext;

/**
 * 菜单权限拦截标签
 * 
 *
 */
public class MenuFilterTag extends ConditionalTagSupport {
	private String role;
	private String rolePool = "rolePool";
	
	protected boolean condition() throws JspTagException {
		ApplicationContext wc = (ApplicationContext) pageContext.getRequest().getAttribute(
                Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
		RoleGroup pool = (RoleGroup) wc.getBean(rolePool);
		String roleWithNameSpace = getRoleWithNameSpace();
		Role role = pool.getRole(roleWithNameSpace);
		User user = null;
		try{
			user = (User)pageContext.getSession().getAttribute("_USER");
			Role userRole = user.getRole();
			return checkRole(role,userRole);
		}catch (Exception ex){
			// Any failure while reading "_USER" or checking roles, including a missing user,
			// surfaces as this JspTagException.
			throw new JspTagException("can't get user from session, pls make sure if session has been enabled or user has been set role");
		}
	}
	
	private boolean checkRole(Role role,Role userRole){
		// A group passes if any member passes, checked depth first; a plain role passes when
		// userRole.implies(role).
		if (role instanceof RoleGroup) {
			Iterator it = ((RoleGroup)role).members();
			while(it.hasNext()){
				if (checkRole((Role)it.next(), userRole)){
					return true;
				}
			}
			return false;
		}else{
			return userRole.implies(role);
		}
	}

	
	private String getRoleWithNameSpace(){
		StringBuffer sb = new StringBuffer(role);
		Tag t = this;
		while(true){
			// Walks every ancestor, skipping tags of other types; nested roles "sys" > "user" >
			// "add" give "sys.user.add".
			t = t.getParent();
			if (t==null){
				return sb.toString();
			}else{
				if ( t instanceof MenuFilterTag){
					sb.insert(0,'.');
					sb.insert(0,((MenuFilterTag)t).getRole());
				}
			}
		}
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setRolePool(String rolePool) {
		this.rolePool = rolePool;
	}
	
	public String getRole(){
		return this.role;
	}
}
