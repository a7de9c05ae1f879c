package com.melvitix.pe.config.support;

/**
 * Names the transaction template a TransactionTemplateAware bean wants; null for the default.
 */
public interface TransactionTemplateIdResolver {

	public String getTransactionTemplateId();
}
