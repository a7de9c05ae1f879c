package com.melvitix.pe.adapter;

import java.util.AbstractMap;

/**
 * A method-to-trsCode pair of the adapter namespace (key: method or "bean[:method]", value: trade
 * code); the JDK's entry under the name the parser uses.
 */
public class SimpleEntry<K, V> extends AbstractMap.SimpleEntry<K, V> {

	private static final long serialVersionUID = 1L;

	public SimpleEntry(K key, V value) {
		super(key, value);
	}
}
