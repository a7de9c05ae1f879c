/*
 * Resolves the transaction id by reading one configurable key, "TrsCode" unless set, from the
 * context map; a missing key gives null.
 */
package com.melvitix.pe.dubbo.adapter;

import java.util.Map;

public class DefaultTransactionIdResolver implements TransactionIdResolver
{
	private String transactionIdKey = "TrsCode";

	@Override
	public String resolve(Map<?, ?> context)
	{
		return (String) context.get(transactionIdKey);
	}

	public void setTransactionIdKey(String transactionIdKey)
	{
		this.transactionIdKey = transactionIdKey;
	}

}
