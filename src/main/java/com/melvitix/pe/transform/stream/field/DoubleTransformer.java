/*
 * Writes a value's toString text in the field encoding and reads the field's bytes back as a
 * Double, wrapping failures in a TransformException.
 */
package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;

import java.util.Map;

public class DoubleTransformer extends Field {

	public Object format(Object context,Map accessor)throws TransformException{

		try{
			Object o = super.format(context,accessor);
			if(o==null){
				return null;
			}

			return o.toString().getBytes(getEncoding());
		}catch(Exception e){

			throw new TransformException(getClass().getName()+".format error: "+getName(),e);
		}
	}

	public Object parse(Object context,Map accessor)throws TransformException{
		
		try{
			byte[] ch = (byte[])context; 
			// Double parsing ignores surrounding whitespace and accepts exponent text such as
			// "1.0E10".
			return new Double(new String(ch,getEncoding()));
		}catch(Exception e){
			
			throw new TransformException(getClass().getName()+".parse error: "+getName(),e);
		}
	}
}
