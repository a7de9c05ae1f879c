package com.melvitix.pe.action.support;

import com.melvitix.pe.action.Executable;

/**
 * JDBC-backed action with a single execute step.
 */
public abstract class AbstractJdbcExecutableAction extends
		AbstractJdbcAction implements Executable {

}
