package com.melvitix.pe.core;

import java.util.Map;

/**
 * Gives access to every transaction configuration the service holds.
 */
public interface TransactionDelegateService {
	/**
     * get transaction configure objects
     * @return transaction configure objects
     */
	public Map getTransactionConfigs();

}
