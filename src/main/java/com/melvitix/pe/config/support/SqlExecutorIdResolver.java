package com.melvitix.pe.config.support;

/**
 * Names the SQL executor a SqlExecutorAware bean wants; null for the default.
 */
public interface SqlExecutorIdResolver {

	public String getSqlExecutorId();
}
