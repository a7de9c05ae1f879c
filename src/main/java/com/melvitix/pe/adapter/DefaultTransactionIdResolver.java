/*
 * Resolves the transaction id by reading one key from the given map; the key is "TrsCode" unless
 * the setter changes it.
 */
package com.melvitix.pe.adapter;

import java.util.Map;

/**
 * 缺省的交易ID解释器。<br>
 * 缺省的交易ID使用交易数据的交易码
 */
public class DefaultTransactionIdResolver implements TransactionIdResolver {
	/**
	 * 交易ID在交易数据Map中的key<br>
	 * 默认为: TrsCode
	 */
	private String transactionIdKey = "TrsCode";

	public String resolve(Map<?, ?> context) {
		// A missing key gives null; a non-String value throws ClassCastException.
		return (String) context.get(transactionIdKey);
	}

	public void setTransactionIdKey(String transactionIdKey) {
		this.transactionIdKey = transactionIdKey;
	}
}
