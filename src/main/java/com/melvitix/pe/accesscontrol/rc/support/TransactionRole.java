package com.melvitix.pe.accesscontrol.rc.support;

import com.melvitix.pe.core.AbstractRole;

/**
 *交易角色
 */
public class TransactionRole extends AbstractRole {

 
}
