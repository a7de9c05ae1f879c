/*
 * Writes a string as its bytes in the configured encoding behind a big-endian length prefix of
 * width bytes, and reads it back the same way. Each parsed string is registered with
 * AliasProcessor. Width and encoding are set through setters and must match on both sides, or the
 * prefix and text bytes are misread. The map form of format always throws.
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

public class ExternString extends TransformerElement
implements Format2Extern {

	private int width = 1;
	private String encoding = "8859_1";

	public Object format(Object value, Map mode) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object value, OutputStream out) 
	throws TransformException {		
		
		String s = (String)value;

		try {
			
			// store the string
			byte[] byteArray = s.getBytes(encoding);
			int len = byteArray.length;
			// A prefix of width bytes holds lengths below 1 << (width*8), e.g. 256 for width 1, so
			// a longer string is refused rather than written with a cut-off length. From width 4
			// upward the shift no longer gives that bound, so no check runs.
			if(width < 4 && len >= (1 << (width*8)))
				throw new TransformException(
					getClass().getName() + ".format size error, size:" + len
				);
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
			
			byte[] byteArray = new byte[width];

			byte[] prefix = readBytes(inputStream, width);
			System.arraycopy(prefix, 0, byteArray, 0, prefix.length);

			int len = 0;
			// Big-endian decode, with & 0xff keeping each byte unsigned; e.g. width 1 and byte
			// 0xC8 give 200.
			for(int i=0; i<byteArray.length; i++) 
				len += (byteArray[i]&0xff)<<((width-i-1)*8);

			// At width 4, a first prefix byte of 0x80 or more makes len negative, so it is
			// rejected before any buffer is sized.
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
			String result = s;

			// register the string 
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
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Collects up to len bytes across partial reads in chunks of at most 8192; a read returning -1
	 * ends it early, which the caller detects by the returned length.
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
