/*
 * Converts configured element text into a typed value chosen by its trimmed length; null content
 * resolves to an empty string.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.util.config.ContentAware;

import java.sql.Date;
import java.sql.Timestamp;

public class DateElementResolver implements ElementResolver, ContentAware {
	private String content;
	public Object resolve(){
		if(content!=null){
			int length=content.trim().length(); 
			// Ten characters matches Date.valueOf's yyyy-mm-dd form; 19 or more matches
			// Timestamp.valueOf's yyyy-mm-dd hh:mm:ss form; other lengths stay plain text.
			if(length==10){
				return Date.valueOf(content.trim());
			}else if(length>=19){
				return Timestamp.valueOf(content.trim());
			}else{
				return content.trim();
			}
		}else{
			return "";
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
}
