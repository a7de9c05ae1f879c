/*
 * Writes an int as a fixed number of big-endian bytes and reads it back; the width defaults to 1
 * and must match on both sides.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;

import java.io.InputStream;
import java.io.OutputStream;

public class CounterUtil{
	private int width=1;

	public void format(OutputStream dst,int value)
			throws TransformException{
		try{
			for(int i=0;i<width;++i){
				// With width 3 and value 258, shifts of 16, 8 and 0 give bytes 0, 1 and 2; bits
				// above width*8 are dropped.
				dst.write((byte)((value>>(width-i-1)*8)&0xff));
			}
		}catch(Exception e){
			throw new TransformException(getClass().getName()+".format error: ",e);
		}
	}
	
	public int parse(InputStream src)
			throws TransformException{
		try{
			byte[] b=new byte[width];
			IOUtils.readFull(src,b);
			int result=0;
			for(int i=0;i<b.length;++i){
				// Masking with 0xff stops bytes above 127 from sign-extending, so bytes 0, 1 and 2
				// rebuild 258.
				result+=(b[i]&0xff)<<(width-i-1)*8;
			}
			return result;
		}catch(Exception e){
			throw new TransformException(getClass().getName()+".parse error: ",e);
		}
	}

	public void setWidth(int width){
		this.width=width;
	}
	
}
