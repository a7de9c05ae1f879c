/*
 * Builds a value by joining other fields' values from the per-thread current context, and can
 * translate the result through a mapping. It only parses; format always throws.
 */
package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.transform.CurrentContextAware;
import com.melvitix.pe.transform.ReverseInnerProperties;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;

import java.util.Map;

public class MergeTransformer extends Field implements CurrentContextAware {

	private String[] names;

	private ThreadLocal contextHolder = new ThreadLocal();

	private Map mapping;

	private String delimeter;

	public Map getCurrentContext() {
		return (Map) contextHolder.get();
	}

	public void setCurrentContext(Map context) {
		contextHolder.set(context);
	}

	public Object format(Object context, Map accessor)
			throws TransformException {

		throw new TransformException(getClass().getName()
				+ ".format unsupported method" + getName());
	}

	public Object parse(Object context, Map accessor)
			throws TransformException {

		Map simpleContext = getCurrentContext();

		StringBuffer sb = new StringBuffer();

		// setNames must be called before parse, because names stays null until then.
		for (int i = 0; i < names.length; i++) {
			if (i > 0 && this.delimeter != null)
				sb.append(this.delimeter);
			// A missing or null value is appended as the text "null". With names "a,b", delimiter
			// "|", a=1 and b=2, the key is "1|2".
			sb.append(simpleContext.get(names[i]));
		}
		String key = sb.toString();
		if (mapping == null) {
			return key;
		} else {

			String mapped = (String) mapping.get(key);
			// An unmapped key falls back to the "@@@" entry and, if that is absent too, to the key
			// itself.
			if (mapped == null) {
				mapped = (String) mapping.get("@@@");
			}
			return mapped == null ? key : mapped;
		}
	}

	public void setNames(String names) {
		// The split does not trim, so "a, b" looks up " b".
		this.names = names.split(",");
	}

	/**
	 * @return the delimeter
	 */
	public String getDelimeter() {
		return delimeter;
	}

	/**
	 * @param delimeter
	 *            the delimeter to set
	 */
	public void setDelimeter(String delimeter) {
		this.delimeter = delimeter;
	}

	public void setMapping(String mapping){
		this.mapping = new ReverseInnerProperties(mapping);
	}

}
