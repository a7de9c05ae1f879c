package com.melvitix.pe.config.support;

import com.melvitix.pe.common.jdbc.SqlProcessor;

/**
 * A bean that JdbcAccessAwareProcessor gives the SQL processor.
 */
public interface SqlProcessorAware {

	public void setSqlProcessor(SqlProcessor sqlProcessor);
}
