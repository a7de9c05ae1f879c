/*
 * Writes a Byte as one raw byte and reads one byte back into a Byte.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class ExternByte extends TransformerElement implements
	Format2Extern {
	
	private static byte[] trueBytes={'1'},
		falseBytes={'0'};
	public Object format(Object src, Map attributes)
			throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}
	public void format(Object src, OutputStream dst)
			throws TransformException {
		try{
			Byte b = (Byte) src;
			
				dst.write(new byte[]{b.byteValue()});
			
		}catch(Exception e){
			throw new TransformException(getClass().getName()
					+ ".format error: ", e);
		}
	}

	public Object parse(Object src, Map attributes)
			throws TransformException {
		InputStream s=(InputStream)src;
		try{
			int i=s.read();
			if(i!=-1){
				// read returns 0 to 255, so the cast restores negative values: 200 becomes -56,
				// matching what format wrote.
				return new Byte((byte)i);
			}else{
				// End of stream (-1) is told apart from byte 0xFF and reported as an error, which
				// the catch below wraps once more.
				throw new TransformException(getClass().getName()
						+ ".parse error: "+getName());
			}
			}catch(Exception e){
				throw new TransformException(getClass().getName()
						+ ".parse error: "+getName(), e);
			}
	}

}
