package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.transform.TransformException;

import java.io.OutputStream;
import java.sql.Time;
import java.util.Map;

/**
 * Externalizes a java.sql.Time as its toString text through StringUtil. parse rebuilds it with
 * Time.valueOf, which needs hh:mm:ss text, and registers it with AliasProcessor.
 */
public class ExternSqlTime extends StringUtil {

	public void format(Object value, OutputStream out) 
	throws TransformException {		
		super.format(value.toString(), out);
	}
	
	public Object parse(Object in, Map mode) throws TransformException {

		Time time = Time.valueOf(((String)super.parse(in, mode)));

		// register the time 
		AliasProcessor.register(time);		

		return time;

	}	

}
