/*
 * Encodes a string as a big-endian length header of width bytes followed by its bytes in the set
 * encoding, and decodes the same layout, so width and encoding must match on both sides.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 专用于外部化容器类的简单的字符串编解码工具. 
 * 
 *
 */
public class StringUtil extends TransformerElement implements Format2Extern {
	
	/**
	 * Number of bytes in the length header.
	 */
	private int width = 1 ;
	private String encoding ="8859_1";

	public Object format(Object obj, Map argMap) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}
	
	public void format(Object obj, OutputStream stream) throws TransformException {
		String value = (String)obj ;
		try {
			byte[] chars = value.getBytes(encoding) ;
			int len = chars.length ;
			// Below width 4 the length must fit in width*8 bits; width 1 allows up to 255, and 300
			// fails because 300>>8 is 1.
			if (width < 4 && (len >> (width * 8)) != 0) {
				throw new IllegalArgumentException("length " + len + " exceeds width " + width);
			}
			for (int i = 0; i < width; i++) {
				// Most significant byte first: width 2 and length 300 give 0x01 then 0x2C.
				stream.write((byte)((len >> ((width - i - 1) * 8)) & 0xFF));
			}
			stream.write(chars) ;
		} catch (Exception e) {
			throw new TransformException(this.getClass().getName()
					+ ".format error: ", e);
		}

	}

	public Object parse(Object obj, Map argMap) throws TransformException {
		InputStream stream = (InputStream)obj ;
		try {
			
			byte[] head = new byte[width];
			IOUtils.readFull(stream, head);
			
			int len = 0;
			for (int i = 0; i < head.length; i++) {
				// Masking with 0xFF keeps bytes above 127 positive; 0x01,0x2C gives 256+44=300.
				len += (head[i] & 0xFF) << ((width - i - 1) * 8);
			}
			
			byte[] content = new byte[len] ;
			IOUtils.readFull(stream, content);
			
			return new String(content,encoding) ;
			
		} catch (Exception e) {
			throw new TransformException(this.getClass().getName()
					+ ".parse error: "+getName(), e);
		}
	}

	public void setWidth(int i) {
		this.width = i ;
	}
	
	public void setEncoding(String encoding){
		this.encoding = encoding ;
	}

}
