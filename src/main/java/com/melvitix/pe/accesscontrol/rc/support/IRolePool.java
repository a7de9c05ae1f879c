/*
 * Lets callers look up a role by its role class name.
 */
package com.melvitix.pe.accesscontrol.rc.support;

import com.melvitix.pe.core.Role;

public interface IRolePool {

	public Role getRole(String roleClassName);

}
