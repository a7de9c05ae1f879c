/*
 * HashMap subtype adding no behavior beyond an empty and a copying constructor.
 */
package com.melvitix.pe.transform.stream.xml;

import java.util.HashMap;
import java.util.Map;

public class Merge2ParentMap extends HashMap {
	public Merge2ParentMap(){
		
	}
	public Merge2ParentMap(Map m){
		super(m);
	}
}
