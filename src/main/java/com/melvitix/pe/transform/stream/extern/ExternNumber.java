/*
 * Base for numeric elements: a number is written as its toString text in ISO 8859-1 behind a
 * big-endian length prefix of width bytes, and read back the same way. Subclasses supply
 * createNumber, which turns the text into the concrete type. parse registers the result with
 * AliasProcessor. setWidth changes the prefix size, and the writer and the reader must use the
 * same width.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public abstract class ExternNumber extends TransformerElement
implements Format2Extern {

	/**
	 * Number of length-prefix bytes; with the default of 1 the prefix holds lengths from 0 to 255.
	 */
	private int width = 1;
	private String encoding = "8859_1";

	protected abstract Number createNumber(String s);

	public Object format(Object value, Map mode) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object value, OutputStream out) 
	throws TransformException {		
		
		String s = value.toString();

		try {
			
			// store the number as a string
			byte[] byteArray = s.getBytes(encoding);
			int len = byteArray.length;
			// Writes the length with the most significant byte first; e.g. width 2 and length 300
			// give bytes 1 and 44.
			for(int i=0; i<width; i++) 
				out.write((byte)((len>>((width-i-1)*8))&0xff));
			out.write(byteArray);

		} catch(Exception e) {
			throw new TransformException(getClass().getName() + ".format error: ", e);
		}
		
	}

	public Object parse(Object in, Map mode) throws TransformException {

		InputStream inputStream = (InputStream)in;		

		try {
			
			byte[] byteArray = readBytes(inputStream, width);
			if(byteArray.length != width)
				throw new TransformException(
					getClass().getName() + ".parse size error, width:" + width
				);

			int len = 0;
			// Rebuilds the big-endian length; e.g. bytes 1 and 44 at width 2 give 256 + 44 = 300.
			for(int i=0; i<byteArray.length; i++) 
				len += (byteArray[i]&0xff)<<((width-i-1)*8);

			// At width 4, a first byte of 0x80 or more sets the sign bit, and this check rejects
			// that length.
			if(len < 0)
				throw new TransformException(
					getClass().getName() + ".parse size error, size:" + len
				);

			byte[] bytes = readBytes(inputStream, len);
			if(bytes.length != len)
				throw new TransformException(
					getClass().getName() + ".parse size error, size:" + len
				);
			
			String s = new String(bytes, encoding);
			// Text that the subclass cannot parse throws an exception, and the catch below wraps
			// it in a TransformException.
			Number result = createNumber(s);

			// register the number 
			AliasProcessor.register(result);		

			return result;

		} catch(Exception e) {
			throw new TransformException(
				getClass().getName() + ".parse error: " + getName(), e
			);
		}

	}	

	public void setWidth(int width){
		this.width = width;
	}

	/**
	 * Collects up to len bytes across partial reads in chunks of at most 8192. End of stream stops
	 * it early, and the callers detect that by comparing the returned length.
	 */
	private byte[] readBytes(InputStream in, int len) throws IOException {
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while(remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if(n < 0)
				break;
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

}
