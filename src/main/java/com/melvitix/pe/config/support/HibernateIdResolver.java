package com.melvitix.pe.config.support;

/**
 * Names the Hibernate operations a HibernateAware bean wants; null for the default.
 */
public interface HibernateIdResolver {

	public String getHibernateId();
}
