/*
 * Writes a character as its string form encoded in ISO 8859-1, and reads it back as a single-byte
 * Character. The map form of format always throws. Unlike its siblings, parse requires an
 * InputStream and does not register its result with AliasProcessor.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class ExternChar extends TransformerElement 
implements Format2Extern {

	public Object format(Object value, Map mode) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object value, OutputStream out) 
	throws TransformException {		

		try {

			// store the character as a string
			out.write(value.toString().getBytes("8859_1"));
			
		} catch(Exception e) {
			throw new TransformException(getClass().getName() + ".format error: ", e);
		}
		
	}
	
	public Object parse(Object in, Map mode) throws TransformException {

		InputStream inputStream = (InputStream)in;		
		
		try {
			
			// Parse always consumes exactly one byte and keeps the decoded character.
			// A read of any other count raises TransformException.
			byte[] byteArray = new byte[1];
	
			if(inputStream.read(byteArray) != 1)
				throw new TransformException(
						getClass().getName() + ".parse error: " + getName()
					);
				
			// In ISO 8859-1 a single byte always decodes to exactly one char; e.g. byte value 65
			// becomes 'A'.
			String s = new String(byteArray, "8859_1");
			Character result = new Character(s.charAt(0));
	
			return result;

		} catch(Exception e) {
			throw new TransformException(
				getClass().getName() + ".parse error: " + getName(), e
			);
		}
		
	}	

}
