package com.melvitix.pe.adapter;

/**
 * 
 * 允许交易ID自定义解析器
 */
public interface TransactionIdResolverAware {

	/**
	 * 设置解析器
	 * 
	 * @param resolver 交易ID解析器
	 */
	void setTransactionIdResolver(TransactionIdResolver resolver);

}
