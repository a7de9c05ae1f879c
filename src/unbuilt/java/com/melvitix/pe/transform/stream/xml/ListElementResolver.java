/*
 * Splits configured text into a string array, on commas unless setPatternString installs another
 * pattern; if splitting throws, the content is printed to standard error and an empty array is
 * returned.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.common.util.regex.Pattern;
import com.melvitix.pe.util.config.ContentAware;

public class ListElementResolver implements ElementResolver, ContentAware {
	private String content;
	private static Pattern commaPattern=Pattern.compile(",");
	/**
	 * Starts as the shared comma pattern; each instance may replace it with its own.
	 */
	private Pattern pattern=commaPattern;
	private String limit;
	public Object resolve(){
		try{
			return pattern.split(content);
		}
		catch(Exception e){
			System.err.println("resolve:"+content);
			return new String[]{};
		}
	}
	/**
	 * @return Returns the content.
	 */
	public String getContent() {
		return content;
	}
	/**
	 * @param content The content to set.
	 */
	public void setContent(String content) {
		this.content = content;
	}
	public void setPatternString(String patternString){
		this.pattern=Pattern.compile(patternString);
	}

}
