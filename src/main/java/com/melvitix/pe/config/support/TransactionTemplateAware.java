package com.melvitix.pe.config.support;

import org.springframework.transaction.support.TransactionTemplate;

/**
 * A bean that JdbcAccessAwareProcessor gives a transaction template.
 */
public interface TransactionTemplateAware {

	public void setTransactionTemplate(TransactionTemplate transactionTemplate);
}
