/*
 * Base for leaf elements whose formatted output is a bare value. It adds an optional two-way text
 * mapping, loaded from a properties resource, and a default value that AbstractJsonElement.parse
 * returns when parseValue yields null. setMapping fills both mapping and reverseMapping, and
 * getMappingValue consults the forward map.
 */
package com.melvitix.pe.transform.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.melvitix.pe.utils.IOUtil;

/**
 * 描述：基本元素类
 *
 * 从此元素的格式化结果仅仅是其本身的值，没有key
 * 
 */
public abstract class AbstractSimpleJsonElement extends AbstractJsonElement {

	/**
	 * Forward map from source text to output text; it stays null until setMapping runs, and while
	 * it is null getMappingValue passes values through unchanged.
	 */
	protected Map<String,String> mapping;
	
	/**
	 * Inverse of mapping, kept one-to-one by the duplicate-value check in setMapping.
	 */
	protected Map<String,String> reverseMapping;
	
	private String defaultValue;
	
	
	public void setMapping(String mappingFile) {
		// The lookup tries, in order, the class-relative path, the class's loader, the thread
		// context loader and the system loader, and it uses the first non-null stream.
		InputStream in = getClass().getResourceAsStream(mappingFile);
		if(in == null) {
			in = getClass().getClassLoader().getResourceAsStream(mappingFile);
		}
		if(in == null) {
			in = Thread.currentThread().getContextClassLoader().getResourceAsStream(mappingFile);
		}
		if(in == null) {
			in = ClassLoader.getSystemClassLoader().getResourceAsStream(mappingFile);
		}
		if(in == null) {
			throw new IllegalArgumentException("mapping file for '"+getName()+"' not found:" + mappingFile);
		}
		//格式为 key=value，按 UTF-8 读取
		Properties props = new Properties();
		try {
			Reader reader = new InputStreamReader(in,"UTF-8");
			props.load(reader);
		} 
		catch (IOException e) {
			throw new IllegalArgumentException("can't read mapping file for '"+getName()+"' :" + mappingFile,e);
		}
		finally {
			IOUtil.closeInputStream(in);
		}
		// Both maps are rebuilt from scratch, so a second call replaces the earlier mapping
		// entirely.
		mapping = new HashMap<String,String>();
		reverseMapping = new HashMap<String,String>();
		Enumeration<?> en = props.propertyNames();
		while(en.hasMoreElements()) {
			String name = (String) en.nextElement();
			String value = props.getProperty(name);
			if(mapping.put(name, value) != null) {
				throw new IllegalArgumentException("repeated key '"+name+"' in mapping file for '"+getName()+"' :" + mappingFile);
			}
			// Two keys with the same value, for example a=1 and b=1, are rejected, because
			// reverseMapping cannot hold both.
			if(reverseMapping.put(value, name) != null) {
				throw new IllegalArgumentException("repeated value '"+value+"' in mapping file for '"+getName()+"' :" + mappingFile);
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug(getName()+" mapping:" + mapping);
		}
	}
	
	/**
	 * 根据mapping转换文本
	 * @param value 被转换的文本
	 * @return 转换后的文本
	 */
	protected String getMappingValue(String value) {
		// containsKey is used so that a key mapped to an empty string still wins; unmapped values
		// come back unchanged, as do all values when no mapping is loaded.
		if(mapping != null && mapping.containsKey(value)) {
			return mapping.get(value);
		}
		return value;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
}
