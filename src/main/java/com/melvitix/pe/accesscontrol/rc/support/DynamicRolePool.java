/*
 * Builds a role group from RoleGroup services bound in the OSGi registry. Each bind resolves the
 * proxied reference to its target service and adds that group as a member. Each unbind removes the
 * group and releases the service. The bundle context must be set before any bind or unbind
 * arrives.
 */
package com.melvitix.pe.accesscontrol.rc.support;

import com.melvitix.pe.core.AbstractSyncRoleGroup;
import com.melvitix.pe.core.RoleGroup;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.osgi.service.importer.ServiceReferenceProxy;

/**
 * 角色池<br>
 * 这里的角色池，实际上是一个动态的角色组Role Group
 * 角色池与角色组不一样的地方：<br>
 * 角色组可以进行任一动态或静态的方式进行初始化，而角色池只能进行动态方式初始化，也就是
 * 说，当其他的bundle中有新的角色组成员加入，角色池都能马上进行动态装入<br>
 *  <br>
 * 通过多组角色组成员的集合，在逻辑上形成一个完整的权限树<br>
 */
public class DynamicRolePool extends AbstractSyncRoleGroup implements IRolePool {
	private static final long serialVersionUID = -7998152362656527135L;

	private BundleContext bundleContext;

	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	public DynamicRolePool() {
		 super();
	}
	
	public void onBind(ServiceReference ref) {
		// The reference passed in is a Spring DM proxy, and the bundle context needs its target
		// reference to fetch the actual service.
		ServiceReferenceProxy pro = (ServiceReferenceProxy) ref;
		RoleGroup g = (RoleGroup)this.bundleContext.getService(pro.getTargetServiceReference());
		this.addMember(g);
	}
	
	public void onUnbind(ServiceReference ref) {
		ServiceReferenceProxy pro = (ServiceReferenceProxy) ref;
		ServiceReference target = pro.getTargetServiceReference();
		RoleGroup g = (RoleGroup)this.bundleContext.getService(target);
		this.removeMember(g);
		// Release both the use taken on bind and the one taken above.
		this.bundleContext.ungetService(target);
		this.bundleContext.ungetService(target);
	}



}
