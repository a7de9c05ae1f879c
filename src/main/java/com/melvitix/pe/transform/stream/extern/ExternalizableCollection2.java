/*
 * Encodes a collection as a count written at width 3 followed by each element, and decodes the
 * same layout back. Elements are delegated to the parent transformer, which must be a
 * Format2Extern for writing and a TransformerElement for reading. Subclasses choose the collection
 * type through createCollection, and the map-argument format always throws.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * 外部化的Collection编解码器
 *
 */
public abstract class ExternalizableCollection2 extends TransformerElement
		implements Format2Extern {

	/**
	 * Count codec set to width 3, which lets format accept up to 0xFFFF00 (16776960) elements.
	 */
	private CounterUtil sizeCounter = new CounterUtil();
	
	public ExternalizableCollection2(){
		sizeCounter.setWidth(3);
	}
	public Object format(Object obj, Map argMap) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	/**
	 * @see Format2Extern#format(java.lang.Object, java.io.OutputStream)
	 */
	public void format(Object obj, OutputStream stream) throws TransformException {
		// The limit is checked before anything is written, so a rejected collection leaves the
		// stream unchanged.
		if (((Collection) obj).size() > 0xFFFF00)
			throw new TransformException("collection exceed max size: ", new Object[] { new Integer(((Collection) obj).size()),obj});
		try { 
			sizeCounter.format(stream, ((Collection) obj).size());
		} catch (Exception e) {
			throw new TransformException(this.getClass().getName()
					+ ".format error: ", e);
		}
		for (Iterator it = ((Collection) obj).iterator(); it.hasNext();) {
			Object value = it.next();
			try { 
				((Format2Extern) getParent()).format(value, stream);
			} catch (Exception e) {
				throw new TransformException(this.getClass().getName()
						+ ".format error: " + value, e);
			}
		}
	}

	/**
	 * @see TransformerElement#parse(java.lang.Object, java.util.Map)
	 */
	public Object parse(Object value, Map argMap) throws TransformException {
		InputStream stream;
		// Accepts a stream read from its current position or a byte array; other types fail the
		// cast.
		if(value instanceof InputStream){
			stream = (InputStream) value; 
		}else{
			byte[] bytes = (byte[])value;
			stream = new ByteArrayInputStream(bytes);
		}
		int size = sizeCounter.parse(stream);
		Collection col = createCollection(size);
		// Registered before its elements are parsed; a count of 0 returns the empty collection
		// with no further reads.
		AliasProcessor.register(col);
		for (int i = 0; i < size; i++) {
			col.add(((TransformerElement) getParent()).parse(stream, argMap));
		}
		return col;
		
	}

	protected abstract Collection createCollection(int size);
	
}
