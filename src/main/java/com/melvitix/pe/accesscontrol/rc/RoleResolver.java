/*
 * Maps a request context to the resource role that its permission requires.
 */
package com.melvitix.pe.accesscontrol.rc;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.Role;

/**
 * 更据上下文使用一种角色控制方式，以得到该权限对应的资源角色
 */
public interface RoleResolver {
    
    public Role resolve(Context context);
    
}
