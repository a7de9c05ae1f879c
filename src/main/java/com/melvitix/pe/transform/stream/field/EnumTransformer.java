/*
 * Converts a field between enum constants and encoded bytes, optionally translating values through
 * a forward and a reverse string mapping. format runs the inherited formatting, maps the value's
 * string form and encodes it. parse decodes and trims the bytes, maps them back and resolves the
 * enum constant by name. setMapping builds both maps together and reads ef at that moment, so the
 * element factory set before it decides which loader the properties variant uses.
 */
package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.transform.InnerProperties;
import com.melvitix.pe.transform.ReverseInnerProperties;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.io.ResourceLoader;

public class EnumTransformer extends Field implements ElementFactoryAware {
	private String beanClassName;
	
	private Class cachedBeanClass;
	
	private Map mapping;
	
	private Map resMapping;//反向映射
	
	/**
	 * Matches each key=value; entry: the key must be non-empty, the value may be empty, and an
	 * entry without its trailing semicolon is skipped.
	 */
	private static Pattern pattern  = Pattern.compile("([^=;]{1,})=([^=;]{0,});");
	
	public String getBeanClassName() {
		return beanClassName;
	}

	public void setBeanClassName(String beanClassName) {
		this.beanClassName = beanClassName;
	}


	protected ElementFactory ef;

	public void setElementFactory(ElementFactory ef) {
		this.ef = ef;
	}

	@Override
	public Object format(Object data, Map context) throws TransformException {
		try {
			data = super.format(data, context);
			
			if (data == null) {
				return null;
			}
			
			String tmpStr = data.toString();
			if (mapping != null) {
				String mapped = (String) mapping.get(tmpStr);
				if (mapped == null) {
					// The key @@@ acts as a catch-all for values with no entry; if it is absent
					// too, the original text passes through unchanged.
					mapped = (String) mapping.get("@@@");
				}
				tmpStr = mapped == null ? tmpStr : mapped;
			}
			
			return tmpStr.getBytes(getEncoding());
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".format error: " + getName(), e);
		}
	}
	
	public Object parse(Object data, Map context) throws TransformException {
		try {
			byte[] bytes = (byte[])data;
			String retStr = new String(bytes, getEncoding()).trim();
			if (resMapping != null) {
				String mapped = (String) resMapping.get(retStr);
				if (mapped == null) {
					mapped = (String) resMapping.get("@@@");
				}
				retStr = mapped == null ? retStr : mapped;
			}

			// Blank input, or a mapping to an empty value, yields null instead of an enum lookup.
			if (0 == retStr.length()) return null;
			
			// The enum class is loaded once, through the application context's class loader when
			// one is available; an unknown constant name makes Enum.valueOf fail, which is
			// reported as TransformException.
			if (cachedBeanClass == null) {
				ResourceLoader rl = ef.getApplicationContext();
				if (rl == null) {
					cachedBeanClass = Class.forName(beanClassName);
				} else {
					cachedBeanClass = Class.forName(beanClassName, true, rl.getClassLoader());
				}
			}
			
			return Enum.valueOf(cachedBeanClass, retStr);
		} catch (Exception e) {
			throw new TransformException(getClass().getName() + ".parse error: "
					+ getName(), e);
		}
	}

	private String mappingStr;
	
	public String getMapping() {
		return mappingStr;
	}

	public void setMapping(String mappingText) {
		this.mappingStr = mappingText;
		if (mappingText.endsWith(".properties")) {
			if (ef != null && ef.getApplicationContext() != null) {
				this.mapping = new InnerProperties(mappingText, ef.getApplicationContext());
				this.resMapping = new ReverseInnerProperties(mappingText, ef.getApplicationContext());
			} else {
				this.mapping = new InnerProperties(mappingText);
				this.resMapping = new ReverseInnerProperties(mappingText);
			}
		} else {
			Matcher matcher = pattern.matcher(mappingText);
			this.mapping = new HashMap();
			this.resMapping = new HashMap();
			while (matcher.find()) {
				String key = matcher.group(1);
				String value = matcher.group(2);
				this.mapping.put(key,  value);
				this.resMapping.put(value, key);
			}
		}
	}
}
