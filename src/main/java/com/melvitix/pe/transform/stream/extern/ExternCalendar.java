/*
 * Externalizes a Calendar as its Date followed by its TimeZone, and hands each one to the parent
 * transformer. For format the parent must implement Format2Extern, and for parse it must be a
 * TransformerElement. parse reads the two values in the same order, then builds a Calendar in that
 * zone and sets its time.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class ExternCalendar extends TransformerElement 
implements Format2Extern {

	public Object format(Object value, Map mode) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object value, OutputStream out) 
	throws TransformException {		

		Calendar c = (Calendar)value;

		try {
			
			((Format2Extern)getParent()).format(c.getTime(), out);
			((Format2Extern)getParent()).format(c.getTimeZone(), out);
			
		} catch(Exception e) {
			throw new TransformException(getClass().getName() + ".format error: ", e);
		}
		
	}

	public Object parse(Object in, Map mode) throws TransformException {
				
		InputStream inputStream = null;		
		if(in instanceof InputStream)
			inputStream = (InputStream)in;
		else
			inputStream = new ByteArrayInputStream((byte[])in);
		
		// Reserves an alias slot before the nested parses, so the calendar's slot comes ahead of
		// any slot taken while its parts are read. The finished calendar replaces the placeholder
		// afterwards.
		int aliasRegister = AliasProcessor.register(new Object());
		
		Date d = (Date)((TransformerElement)getParent()).parse(inputStream, mode);
		TimeZone t = (TimeZone)((TransformerElement)getParent()).parse(inputStream, mode);
		Calendar c = Calendar.getInstance(t);
		c.setTime(d);		
		
		AliasProcessor.replaceRegister(aliasRegister, c);
		
		return c;

	}

}
