/*
 * Orders record maps, and builds their keys, by a comma-separated list of field names. compare
 * walks the fields in order and returns the first non-zero field comparison. initKeyData copies
 * just those fields out of a record map into a new map, which serves as that record's key.
 */
package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.PeRuntimeException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DefaultIdComparator
	implements IdComparator, Serializable {
	
	static final long serialVersionUID = -4524998245431575161L;
	
	/**
	 * Split from keyList on commas without trimming, so "a, b" yields the field " b". It is null
	 * after the no-arg constructor until setKeyList runs, and both compare and initKeyData need it
	 * set.
	 */
	private String[] keys;
	
	private String keyList;
	
	public DefaultIdComparator() {
	    super();
	}
	
	public DefaultIdComparator(String keyList) {
		super();
		this.keys = keyList.split(",");
		this.keyList = keyList;
	}
	
	public int compare(Object key1, Object key2) {
	    
	    Map jcsv1 = (Map)key1;
	    Map jcsv2 = (Map)key2;
	    
		for(int i=0;i<keys.length;i++) {
			
			Object v1 = jcsv1.get(keys[i]);
			Object v2 = jcsv2.get(keys[i]);
			
			if(v1 == null) {
				throw new PeRuntimeException(
					"sm.key1_value_is_null",
					new Object[]{keys[i], key1, keyList}
				);
			}
			
			if(v2 == null) {
				throw new PeRuntimeException(
					"sm.key2_value_is_null",
					new Object[]{keys[i], key2, keyList}
				);
			}
			
			// The first field whose values differ decides the order.
			int ret = compare(v1, v2, i, keys[i]);
			
			if(ret != 0) {
				return ret;
			}
		}
		
		return 0;
	}
	
	// shorter values sort first, equal lengths compare lexically
	protected int compare(
		Object v1, Object v2, int idx, String key
	) {
		
		String s1 = v1.toString();
		String s2 = v2.toString();
		
		// Example: "9" against "10" gives 1 - 2 = -1, so 9 sorts first, which matches numeric
		// order for plain non-negative integers.
		if(s1.length() != s2.length()) {
			return s1.length() - s2.length();
		}
		
		return s1.compareTo(s2);
	}
	
	public void setKeyList(String keyList) {
		this.keyList = keyList;
		this.keys = keyList.split(",");
	}
	
	public String getKeyList() {
		return keyList;
	}
	
	public Object initKeyData(Object data) {
	    
	    // Fields missing from data are stored with null values. compare then throws
	    // sm.key1_value_is_null or sm.key2_value_is_null when such a key is compared.
	    Map jcsv = new HashMap(keys.length);
	    
	    for(int i=0;i<keys.length;i++) {
	        jcsv.put(keys[i], ((Map)data).get(keys[i]));
	    }
	    
	    return jcsv;
	}
}
