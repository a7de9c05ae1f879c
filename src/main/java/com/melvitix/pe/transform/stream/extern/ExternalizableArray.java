/*
 * Writes an array as a two-byte length counter followed by each element encoded by the parent.
 * Reads it back into an array that the subclass's createArray builds. Elements go through
 * java.lang.reflect.Array, so primitive arrays use the same loop.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Map;

public abstract class ExternalizableArray extends TransformerElement implements Format2Extern{

	private CounterUtil lengthCoder = new CounterUtil();
	public ExternalizableArray(){
		lengthCoder.setWidth(2);
	}

	public Object format(Object in, Map context) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object in, OutputStream out)
			throws TransformException {
		int length = Array.getLength(in);
		// Two bytes hold at most 0xffff (65535), so an array of 65536 elements is rejected before
		// anything is written.
		if (length > 0xffff) {
			// 已超过最大长度
			throw new TransformException(
					"byte array exceed max size: ",
					new Object[] { new Integer(length) });
		}
		try {
			lengthCoder.format(out, length);
		} catch (Exception e) {
			throw new TransformException(getClass().getName()+ ".format error: ", e);
		}
		for (int i = 0; i < length; i++) {
			Object obj = Array.get(in, i);
			try{
				((Format2Extern) getParent()).format(obj, out);
			}catch(Exception e){
				// The failing element's string form is added to the message.
				throw new TransformException(getClass().getName()+ ".format error: "+obj, e);
			}
		}
	}

	public Object parse(Object in, Map context) throws TransformException {
		InputStream is;
		if (in instanceof InputStream)
			is = (InputStream) in;
		else
			is = new ByteArrayInputStream((byte[]) in);

		int length = lengthCoder.parse(is);
		Object result = createArray(length);
		// The array is registered before its elements are parsed, so its id precedes theirs.
		AliasProcessor.register(result);

		for (int i = 0; i < length; i++) {
			Object obj = ((TransformerElement) getParent()).parse(is,
					context);
			Array.set(result, i, obj);
		}
		return result;
	}

	/**
	 * Must return an array with exactly length slots whose component type can hold each parsed
	 * element.
	 */
	protected abstract Object createArray(int length); 

}
