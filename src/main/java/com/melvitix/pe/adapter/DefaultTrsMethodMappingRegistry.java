/*
 * Holds the entry list given to setEntries and returns that same list; it is null until set.
 */
package com.melvitix.pe.adapter;

import java.util.List;
import java.util.Map;

/**
 * 默认的自定义功能号注册表。
 */
public class DefaultTrsMethodMappingRegistry implements TrsMethodMappingRegistry {
	private List<Map.Entry<String, String>> entries;

	@Override
	public List<Map.Entry<String, String>> getEntries() {
		return entries;
	}

	public void setEntries(List<Map.Entry<String, String>> entries) {
		this.entries = entries;
	}
}
