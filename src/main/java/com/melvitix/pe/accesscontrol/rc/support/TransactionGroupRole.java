package com.melvitix.pe.accesscontrol.rc.support;

import com.melvitix.pe.core.AbstractRoleGroup;

/**
 * 交易角色组
 */
public class TransactionGroupRole extends AbstractRoleGroup {

}
