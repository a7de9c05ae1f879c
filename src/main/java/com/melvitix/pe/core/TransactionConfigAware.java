/*
 * Lets an object be handed a TransactionConfig through a single setter.
 */
package com.melvitix.pe.core;

public interface TransactionConfigAware {
	
	public void setTransactionConfig(TransactionConfig config);

}
