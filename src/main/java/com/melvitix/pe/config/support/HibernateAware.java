package com.melvitix.pe.config.support;

import org.springframework.orm.hibernate3.HibernateOperations;

/**
 * A bean that JdbcAccessAwareProcessor gives Hibernate operations.
 */
public interface HibernateAware {

	public void setHibernate(HibernateOperations hibernate);
}
