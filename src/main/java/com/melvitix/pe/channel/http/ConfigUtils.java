package com.melvitix.pe.channel.http;

import com.melvitix.pe.common.util.CsiiUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ConfigUtils {
	public final static String FORBIDDEN_PARAM_NAMES = "com.melvitix.hercules.http.forbidden.params";
	public final static String DATA_MAP_QUEUE_MAXSIZE = "com.melvitix.hercules.http.dataMapQueue.maxSize";
	public final static String DATA_MAP_QUEUE_HOLDETIME = "com.melvitix.hercules.http.dataMapQueue.holdTime";
	public  final static String DATA_MAP_QUEUE_OLDVERSION = "com.melvitix.hercules.http.dataMapQueue.oldVersion";
	
	/**
	 * Filled once when the class loads, so later changes to the system property are not seen.
	 */
	private static Set<String> forbiddenParamNames = new HashSet<String>();
	
	static{
		String nameStr = System.getProperty(FORBIDDEN_PARAM_NAMES);
		if(nameStr != null){
			// A set property replaces the defaults below entirely; it is not merged with them.
			forbiddenParamNames = CsiiUtils.string2Set(nameStr);
		}
		else{
			// default values
			forbiddenParamNames.add("_HostTransactionCode");
			forbiddenParamNames.add("_dynamicViewReferer");
			forbiddenParamNames.add("_dataMap");
		}
	}
	
	private ConfigUtils(){
		
	}
	
	/**
	 * Returns the live set, so changes made through it affect removeForbiddenParams for all
	 * callers.
	 */
	public static Set<String> getForbiddenParamNames(){
		return forbiddenParamNames;
	}

	public static void removeForbiddenParams(Map<?, ?> dataMap){
		if(dataMap == null)
			return;
		// Removing through the iterator avoids ConcurrentModificationException; the map must
		// support entry-set removal.
		for(Iterator<?> it = dataMap.entrySet().iterator(); it.hasNext();){
			Map.Entry<?, ?> e = (Map.Entry<?, ?>)it.next();
			if(forbiddenParamNames.contains(e.getKey())){
				it.remove();
			}
		}
	}
	
	/**
	 * Gets an <tt>int</tt> property.
	 * @param name the name of the property
	 * @param def  a default value
	 */
	public static int getIntProperty(String name, int def) {
		String value = System.getProperty(name);
		if (value==null) {
			return def;
		}
		else {
			try {
				return Integer.parseInt(value);
			}
			catch (NumberFormatException nfe) {
				// An unparsable value such as "12a" gives the default rather than an error.
				return def;
			}
		}
	}
		
	/**
	 * Gets a <tt>long</tt> property.
	 * @param name the name of the property
	 * @param def  a default value
	 */
	public static long getLongProperty(String name, long def) {
		String value = System.getProperty(name);
		if (value==null) {
			return def;
		}
		else {
			try {
				return Long.parseLong(value);
			}
			catch (NumberFormatException nfe) {
				return def;
			}
		}
	}
	
	/**
	 * Gets a <tt>boolean</tt> property.
	 * @param name the name of the property
	 * @param def  a default value
	 */
	public static boolean getBoolProperty(String name, boolean def) {
		String value = System.getProperty(name);
		if (value==null) {
			return def;
		}
		// Any value other than "true", ignoring case, gives false, not the default.
		return Boolean.valueOf(value).booleanValue();
	}
	
	/**
	 * Gets a <tt>String</tt> property.
	 * @param name the name of the property
	 * @param def  a default value
	 */
	public static String getStrProperty(String name, String def) {
		return System.getProperty(name, def);
	}

}
