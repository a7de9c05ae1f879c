/*
 * Converts one byte value to and from a one-byte field, taking input from a byte array or a
 * stream, and describes itself as a Byte tag listing name and defaultValue.
 */
package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

public class ByteTransformer extends Field {

	public Object format(Object context,Map accessor)throws TransformException{

		try{
			Object o = super.format(context, accessor);
			if(o==null){
				return null;
			}

			if(o instanceof String){
				// Byte.decode accepts decimal, hex and octal text: "0x7F" gives 127, while "0x80"
				// is out of range and becomes a format error.
				o = Byte.decode((String)o);
			}
			byte b = ((Byte)o).byteValue();

			return new byte[]{b};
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
			
			int i = cis.read();
			if(i!=-1){
				// read returns 0 to 255, and the cast keeps the bit pattern, so 200 becomes -56.
				return new Byte((byte)i);
			}else{
				throw new TransformException(getClass().getName()+".parse error: "+getName());
			}
		}catch(Exception e){
			
			throw new TransformException(getClass().getName()+".parse error: "+getName(),e);
		}
	}
	
	public String toString(){
		java.lang.StringBuffer buffer = new StringBuffer("<Byte");
		if(getName()!=null)
		buffer.append(" name=\"").append(getName()).append("\"");
		if(getDefaultValue()!=null)
		buffer.append(" defaultValue=\"").append(getDefaultValue()).append("\"");
		buffer.append("/>");
		return buffer.toString();
	}
	
	/**
	 * These attribute names match the ones that toString writes.
	 */
	public String[] getAttributes(){
		
		return new String[]{"name","defaultValue"};
	}
}
