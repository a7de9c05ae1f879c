/*
 * Maps a Boolean to a single byte, '1' or '0', and reads it back from the first byte of a byte
 * array or input stream.
 */
package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

public class BooleanTransformer extends Field {

	public Object format(Object context,Map accessor)throws TransformException{

		try{
			Object o = super.format(context, accessor);
			if(o==null){
				return null;
			}

			// A non-Boolean value fails this cast and is reported as a format error.
			if(((Boolean)o).booleanValue()){
				return new byte[]{'1'};		
			}else {
				return new byte[]{'0'};
			}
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
			if(i==-1){
				throw new TransformException(getClass().getName()+".parse error: "+getName());
			}
			// Only '1' means true; any other byte, such as '0' or 'Y', reads as false, and an
			// empty input is an error.
			if(i=='1'){
				return Boolean.TRUE;
			}else{
				return Boolean.FALSE;
			}
		}catch(Exception e){
			
			throw new TransformException(getClass().getName()+".parse error: "+getName(),e);
		}
	}
}
