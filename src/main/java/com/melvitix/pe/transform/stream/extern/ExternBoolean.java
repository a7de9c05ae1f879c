/*
 * Encodes a Boolean as a single ASCII byte, '1' for true and '0' for false, and decodes that one
 * byte back into a Boolean.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class ExternBoolean extends TransformerElement implements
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
			Boolean b = (Boolean) src;
			if(b.booleanValue()){
				dst.write(trueBytes);
			}else{
				dst.write(falseBytes);
			}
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
				// Any byte other than '1' decodes as false, so '0' and unexpected bytes alike give
				// FALSE.
				if(i==(int)'1'){
					return Boolean.TRUE;
				}else{
					return Boolean.FALSE;
				}
			}else{
				// End of stream is an error; this exception is caught just below and wrapped in a
				// second TransformException.
				throw new TransformException(getClass().getName()
						+ ".parse error: "+getName());
			}
			}catch(Exception e){
				throw new TransformException(getClass().getName()
						+ ".parse error: "+getName(), e);
			}
	}

}
