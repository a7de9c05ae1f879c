/*
 * Escapes XML special characters by looking up each character in a static table of entity names
 * that is filled once at class load.
 */
package com.melvitix.pe.transform.stream.xml;

import java.util.HashMap;
import java.util.Map;

public class XmlUtils {
	
	private static Map<Character, String> entities = new HashMap<Character, String>();
	static {
		entities.put('&', "amp");
		entities.put('<', "lt");
		entities.put('>', "gt");
		entities.put('\'', "apos");
		entities.put('"', "quot");
	}
	
	public static String encode(String xmlStr) {
		if(xmlStr == null)return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < xmlStr.length(); i++) {
			Character c = xmlStr.charAt(i);
			if(entities.containsKey(c)) {
				// Each mapped character becomes &name;, so a<b encodes to a&lt;b.
				sb.append('&').append(entities.get(c)).append(';');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
}
