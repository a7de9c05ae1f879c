/*
 * Writes a byte array to a stream as a length counter followed by the raw bytes, and reads it back
 * in the same layout. The length goes through the shared lengthCounter field, which the
 * constructor sets to width 2, so a writer and a reader must use the same width. The map-returning
 * format always throws, so only the stream form is usable. parse accepts either an InputStream or
 * a byte array, reads the count, then reads that many bytes through readBytes and registers the
 * result with AliasProcessor.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class ExternByteArray extends TransformerElement 
implements Format2Extern {

	private CounterUtil lengthCounter = new CounterUtil();
	
	public ExternByteArray() {
		lengthCounter.setWidth(2);
	}
	
	public Object format(Object value, Map mode) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}
	
	public void format(Object value, OutputStream out) 
	throws TransformException {		

		byte[] byteArray = (byte[])value;

		try {
			
			// store the length of the byte array
			lengthCounter.format(out, byteArray.length);
			
			// store the value of the byte array
			out.write(byteArray);
			
		} catch(Exception e) {
			throw new TransformException(getClass().getName() + ".format error: ", e);
		}
		
	}

	public Object parse(Object in, Map mode) throws TransformException {

		InputStream inputStream = null;		
		if(in instanceof InputStream)
			inputStream = (InputStream)in;
		else
			inputStream = new ByteArrayInputStream((byte[])in);

		// read the length of the byte array
		int counter = lengthCounter.parse(inputStream);
						
		// A negative count cannot size an array, so it is rejected before any bytes are read.
		if(counter < 0)
			throw new TransformException(
				getClass().getName() + ".parse size error, size:" + counter
			);

		byte[] byteArray;
	
		try {
			
			// read the byte array from input
			byteArray = readBytes(inputStream, counter);
			// readBytes stops early at end of stream, so a shorter result means the input was
			// truncated.
			if(byteArray.length != counter)
				throw new TransformException(
					getClass().getName() + ".parse size error, size:" + counter
				);
			
		} catch(IOException e) {
			throw new TransformException(getClass().getName() + ".parse error:", e);
		}

		// register the byte array
		AliasProcessor.register(byteArray);
				
		return byteArray;

	}

	/**
	 * Collects up to len bytes across partial reads in chunks of at most 8192; e.g. len 20000
	 * takes at least three reads (8192, 8192, 3616). A read returning -1 ends the loop early, and
	 * len 0 returns an empty array without reading.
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
