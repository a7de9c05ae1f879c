/*
 * Externalizes a java.sql.Date as its toString text through StringUtil. parse rebuilds it with
 * Date.valueOf, which needs yyyy-mm-dd text, and registers it with AliasProcessor.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.transform.TransformException;

import java.io.OutputStream;
import java.sql.Date;
import java.util.Map;

public class ExternSqlDate extends StringUtil {

	public void format(Object value, OutputStream out) 
	throws TransformException {		
		super.format(value.toString(), out);
	}
	
	public Object parse(Object in, Map mode) throws TransformException {

		Date date = Date.valueOf(((String)super.parse(in, mode)));

		// register the date 
		AliasProcessor.register(date);		

		return date;

	}	

}
