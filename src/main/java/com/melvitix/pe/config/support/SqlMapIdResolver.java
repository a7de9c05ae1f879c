package com.melvitix.pe.config.support;

/**
 * Names the SQL map a SqlMapAware bean wants; null for the default.
 */
public interface SqlMapIdResolver {

	public String getSqlMapId();
}
