/*
 * Externalizes a Date as its millisecond time value, a Long that the parent transformer writes and
 * reads back. parse reserves an alias slot with a placeholder, reads the Long, builds the Date and
 * puts it into that slot.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

public class ExternDate extends TransformerElement 
implements Format2Extern {

	public Object format(Object value, Map mode) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object value, OutputStream out) 
	throws TransformException {		

		Date date = (Date)value;

		try {
		
			((Format2Extern)getParent()).format(new Long(date.getTime()), out);
			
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
		
		// The placeholder keeps this date's slot ahead of any slot the nested Long parse may take.
		int aliasRegister = AliasProcessor.register(new Object());
		
		Long val = (Long)((TransformerElement)getParent()).parse(inputStream, mode);
		// A Long of 0, for example, gives the epoch instant.
		Date d = new Date(val.longValue());
		
		AliasProcessor.replaceRegister(aliasRegister, d);
		
		return d;

	}

}
