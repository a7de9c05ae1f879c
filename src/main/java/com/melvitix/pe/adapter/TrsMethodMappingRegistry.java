/*
 * Supplies extra method-definition-to-code pairs that ServiceTransport collects from every
 * registry bean.
 */
package com.melvitix.pe.adapter;

import java.util.List;
import java.util.Map.Entry;

public interface TrsMethodMappingRegistry {

	List<Entry<String, String>> getEntries();
}
