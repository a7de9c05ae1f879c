package com.melvitix.pe.config.support;

import com.melvitix.pe.service.jdbc.SqlExecutor;

/**
 * A bean that JdbcAccessAwareProcessor gives a SQL executor.
 */
public interface SqlExecutorAware {

	public void setSqlExecutor(SqlExecutor sqlExecutor);
}
