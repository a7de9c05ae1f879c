/*
 * Externalizes a Locale as its country and then its language, both strings written through the
 * parent transformer. parse reserves an alias slot, reads the two strings in that order, builds
 * the Locale and puts it into the slot. Only country and language are written, so any variant does
 * not come back.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

public class ExternLocale extends TransformerElement 
implements Format2Extern {
	
	public Object format(Object value, Map mode) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object value, OutputStream out) 
	throws TransformException {		

		Locale locale = (Locale)value;

		try {
			
			((Format2Extern)getParent()).format(locale.getCountry(), out);			
			((Format2Extern)getParent()).format(locale.getLanguage(), out);
			
		} catch(Exception e) {
			throw new TransformException(
				getClass().getName() + ".format error: ", e
			);
		}
				
	}

	public Object parse(Object in, Map mode) throws TransformException {
		
		InputStream inputStream = null;		
		if(in instanceof InputStream)
			inputStream = (InputStream)in;
		else
			inputStream = new ByteArrayInputStream((byte[])in);
		
		// Reserving the slot before the nested string parses puts the locale's slot ahead of any
		// slot they take.
		int aliasRegister = AliasProcessor.register(new Object());
		
		String country = (String)((TransformerElement)getParent()).parse(inputStream, mode);
		String language = (String)((TransformerElement)getParent()).parse(inputStream, mode);
		// Locale's constructor takes the language first, the reverse of the read order; e.g.
		// country "US" and language "en" give en_US.
		Locale locale = new Locale(language, country);
		
		AliasProcessor.replaceRegister(aliasRegister, locale);
		
		return locale;

	}
	
}
