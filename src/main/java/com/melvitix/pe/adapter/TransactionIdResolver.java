/*
 * Contract for deriving a transaction ID string from a request context map.
 */
package com.melvitix.pe.adapter;

import java.util.Map;

public interface TransactionIdResolver {

	String resolve(Map<?, ?> context);
}
