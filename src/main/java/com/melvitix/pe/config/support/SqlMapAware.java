package com.melvitix.pe.config.support;

import org.springframework.orm.ibatis.SqlMapClientOperations;

/**
 * A bean that JdbcAccessAwareProcessor gives an iBATIS SQL map.
 */
public interface SqlMapAware {

	public void setSqlMap(SqlMapClientOperations sqlMap);
}
