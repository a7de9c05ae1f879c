/*
 * Registers a map of named transformers into the inherited element factory.
 */
package com.melvitix.pe.transform;

import java.util.Iterator;
import java.util.Map;

public class XmlTransformerFactory extends TransformerFactory {
	
	public XmlTransformerFactory() {
		
	}
	
	public void setParsers(Map parsers) {
		Iterator i = parsers.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			// Keys must be Strings and values Transformers that are also Elements.
			super.addTransformer((String)entry.getKey(), (Transformer)entry.getValue());
		}
	}
}
