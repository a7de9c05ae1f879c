/*
 * Extracts a transaction id from a context map; implementations choose the key.
 */
package com.melvitix.pe.dubbo.adapter;

import java.util.Map;

public interface TransactionIdResolver
{
	String resolve(Map<?, ?> context);
}
