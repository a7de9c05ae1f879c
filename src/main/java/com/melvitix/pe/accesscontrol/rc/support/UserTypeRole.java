package com.melvitix.pe.accesscontrol.rc.support;

import com.melvitix.pe.core.AbstractRoleGroup;

/**
 * 用户类型角色组
 */
public class UserTypeRole extends AbstractRoleGroup {

}
