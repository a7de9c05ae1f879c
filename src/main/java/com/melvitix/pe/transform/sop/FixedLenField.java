/*
 * Formats values into fixed-length byte fields and parses them back from a stream. format turns a
 * string, date, byte array or other object into a zero-padded byte array of exactly getLen()
 * bytes. An Integer with type TYPE_INTEGER is written as two big-endian bytes instead. parse reads
 * getLen() bytes and, by type, returns either a string cut at the first NUL, a two-byte integer,
 * or the raw bytes. The zero padding written by format is what lets trimAtNul recover the original
 * text.
 */
package com.melvitix.pe.transform.sop;

import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

/**
 * Class FixedLenField.
 */
public class FixedLenField extends Field {

	public Object format(Object context, Map obj) throws TransformException {  //格式化
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try{
	    // New arrays start zero-filled, so bytes past the value stay 0x00 as padding. For example,
	    // "AB" in a field of length 5 becomes 'A','B',0,0,0.
	    byte fieldData[] = new byte[getLen()];

    	// null 提供默认值,如果还为空則返回
    	if (context == null) {
    		// With no value and no default, the all-zero field is returned directly instead of
    		// going through output.
    		if(getDefaultValue() == null) 
    			return fieldData;
    			else 
    		context = getDefaultValue();
    	}
    	
        // 处理ASCII串 
        if (context instanceof String) {
    		// getBytes uses the platform default charset, so the byte count, and with it the
    		// overflow check, can differ from the character count.
    		byte[] src = ((String)context).getBytes();
    		if (src.length > fieldData.length) {
    			throw new SOPException("SOP FixedLenField.format error: overflow" + getName());
    		}
    		System.arraycopy(src, 0, fieldData, 0, src.length);
            output.write(fieldData);
    	}
        // 处理日期 
    	else if (context instanceof Date) {
			byte[] src = null;
    		// TYPE_DATE gives yyyyMMdd (8 bytes) and TYPE_TIME gives HHmmss (6 bytes); any other
    		// type uses Date.toString().
    		if (this.getType() == TYPE_DATE)
				src = Util.dateToString((Date)context, "yyyyMMdd").getBytes();
			else if (	this.getType() == TYPE_TIME)
				src = Util.dateToString((Date)context, "HHmmss").getBytes();
			else 
				src = context.toString().getBytes();
			if (src.length > fieldData.length) {
    			throw new SOPException("SOP FixedLenField.format error: overflow" + getName());
    		}
			System.arraycopy(src, 0, fieldData, 0, src.length);
            output.write(fieldData);
		}
		//处理原始字节数组
		else if (context instanceof byte[]) {
			byte [] src = (byte[])context;
    		if (src.length > fieldData.length) {
    			throw new SOPException("SOP FixedLenField.format error: overflow" + getName());
			}
			System.arraycopy(src, 0, fieldData, 0, src.length);
        	output.write(fieldData);
		}
		else if(context instanceof Integer && getType() == TYPE_INTEGER) { 
			// Only the low 16 bits are kept, big-endian. For example, 300 = 0x012C is written as
			// 0x01, 0x2C. A field shorter than 2 bytes makes arraycopy throw, and the catch below
			// wraps that.
			int param = ((Integer)context).intValue();
	        byte data[] = new byte[2];
	        data[0]=(byte)((param & 0xff00) >> 8);
	        data[1]=(byte)(param & 0xff);
	        System.arraycopy(data, 0, fieldData, 0, data.length);
			output.write(fieldData); 
		
		}
			
        else {
        	// 其他的对象数据就用字符串输出
            byte[] src = context.toString().getBytes();
            if (src.length > fieldData.length) {
    			throw new SOPException("SOP FixedLenField.format error: overflow" + getName());
    		}
            System.arraycopy(src, 0, fieldData, 0, src.length);
            output.write(fieldData);
	     }
		}catch(Exception e){
			throw new TransformException("SOP VariableField.format error: "+getName(),e);
		}
	    return output.toByteArray();
	 }
	
	public Object parse(Object context, Map obj) throws TransformException {  //解析
		InputStream in = (InputStream)context;
		try{ 
	    	byte[] data = new byte[getLen()];
    		IOUtils.read(in, data);
    		switch(getType()) {
    			case TYPE_CODE_LOWER_N:
			    case TYPE_CODE_N:
			    case TYPE_CODE_L:
			    case TYPE_CODE_B:
			    case TYPE_CODE_D:
			    case TYPE_CODE_S:
			    case TYPE_DATE:
			    case TYPE_TIME:
			    	return trimAtNul(data);
			    case TYPE_INTEGER:
                    // 两字节大端整数
                    int high = (data[0] & 0xff) << 8;
                    int low = (data[1] & 0xff);
                    return new Integer(high | low);
				default:
					// Types with no case here, such as TYPE_CODE_H, come back as the raw byte
					// array, padding included.
					return data;
			}
		}catch(Exception e){
			throw new TransformException("SOP VariableField.parse error: "+getName(),e);
		}
	 }
	 
	 /**
	  * Returns the bytes before the first 0x00 as a String, or all the bytes if none is zero. For
	  * example, 'A','B',0,0,0 gives "AB".
	  */
	 private String trimAtNul(byte[] data) {
		int length = data.length;
		for (int i=0; i<length; i++)
			if (data[i] == 0x00) {
				byte[] rc = new byte[i];
				System.arraycopy(data, 0, rc, 0, i);
				return new String(rc);
			}
		return new String(data);
	}
	
	public int length(){
		return getLen();
	}
	
	public void changeDict(Object dict) {
		
	}
	
}
