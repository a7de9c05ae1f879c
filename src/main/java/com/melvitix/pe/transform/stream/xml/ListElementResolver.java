/*
 * Splits the configured content on commas, or on a pattern set through setPatternString, and
 * returns the pieces as a String array.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.common.util.regex.Pattern;
import com.melvitix.pe.util.config.ContentAware;

/**
 * 将内容按分隔符拆分为列表
 */
public class ListElementResolver implements ElementResolver,ContentAware {
	private String content;
	private static Pattern defaultPattern = Pattern.compile(",");
	private Pattern pattern = defaultPattern; 
	private String patternString;
	public Object resolve() {
		// Any exception from split is printed with the content to standard error and yields an
		// empty array.
		try {
			String[] list = pattern.split(content);
			return list;
		} catch(Exception e) {
			System.err.println("resolve:"+content);
			return new String[0];
		}
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setPatternString(String patternString) {
		this.pattern = Pattern.compile(patternString);
	}

}
