/*
 * Writes a value's text as ISO-8859-1 bytes and reads a single byte back as a Character, from a
 * byte array or a stream.
 */
package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

public class CharTransformer extends Field {

	public Object format(Object context,Map accessor)throws TransformException{

		try{
			Object o = super.format(context, accessor);
			if(o==null){
				return null;
			}

			// The whole toString text is written, not just one character, and characters outside
			// ISO-8859-1 become '?'.
			return o.toString().getBytes("8859_1");
		}catch(Exception e){

			throw new TransformException(getClass().getName()+".format error: "+getName(),e);
		}
	}

	public Object parse(Object context,Map accessor)throws TransformException{
		
		InputStream cis;
		if(context instanceof byte[])
			cis=new ByteArrayInputStream((byte[])context);
		else cis=(InputStream)context;
		
		try{
			// One byte is read and becomes the character. A read that returns no byte is
			// an error.
			byte[] ch = new byte[1]; 
			int i = cis.read(ch);
			if(i==1){
				// ISO-8859-1 maps each byte to the char with the same code, so 0xE9 gives 'é'.
				return new Character(new String(ch,"8859_1").charAt(0));
			}else{
				throw new TransformException(getClass().getName()+".parse error: "+getName());
			}
		}catch(Exception e){
			
			throw new TransformException(getClass().getName()+".parse error: "+getName(),e);
		}
	}
}
