/*
 * Implements TransactionOperations by passing every execute call straight to an injected
 * TransactionTemplate, so setTransactionTemplate must run before execute is called.
 */
package com.melvitix.pe.service;

import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

public class TransactionTemplateDelegateService implements TransactionOperations {
	private TransactionTemplate transactionTemplate;

	public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
		this.transactionTemplate = transactionTemplate;
	}

	public Object execute(TransactionCallback callback) {

		return transactionTemplate.execute(callback);
	}

}
