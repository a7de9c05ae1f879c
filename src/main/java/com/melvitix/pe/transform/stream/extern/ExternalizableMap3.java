/*
 * Encodes a map as an entry count written at width 3 followed by alternating keys and values, both
 * delegated to the parent transformer, and decodes that layout into a map from createMap. Keys may
 * be of any type the parent handles. The parent must be a Format2Extern for writing and a
 * TransformerElement for reading, and the map-argument format always throws.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * 外部化的Map编解码器
 * 
 * 
 */
public abstract class ExternalizableMap3 extends TransformerElement implements
		Format2Extern {
	private CounterUtil sizeCounter ;

	public ExternalizableMap3() {
		sizeCounter = new CounterUtil();
		// Width 3 pairs with the 0xFFFF00 (16776960) entry limit checked in format.
		sizeCounter.setWidth(3);
	}

	public Object format(Object obj, Map argMap) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	/**
	 * @see Format2Extern#format(java.lang.Object, java.io.OutputStream)
	 */
	public void format(Object obj, OutputStream stream) throws TransformException {
		// 如果Map的Size超过允许的最大值
		if (((Map) obj).size() > 0xFFFF00)
			throw new TransformException("map exceed max size: ", new Object[] { new Integer(((Map) obj).size()),obj});
	
		try {
			this.sizeCounter.format(stream, ((Map) obj).size());
		} catch (Exception e) {
			throw new TransformException(this.getClass().getName()
					+ ".format error: ", e);
		}
		for (Iterator it = ((Map) obj).keySet().iterator(); it.hasNext();) {
			Object key =  it.next();
			Object value = ((Map) obj).get(key);

			// Key precedes value; {k=v} becomes count 1, then k, then v.
			try {
				((Format2Extern)getParent()).format(key, stream);
				((Format2Extern)getParent()).format(value, stream);
			} catch (Exception e) {
				throw new TransformException(this.getClass().getName()
						+ ".format error: " + key, e);
			}
		}
	}

	/**
	 * @see TransformerElement#parse(java.lang.Object, java.util.Map)
	 */
	public Object parse(Object value, Map argMap) throws TransformException {
		InputStream stream;
		// Accepts a stream or a byte array; other types fail the cast.
		if(value instanceof InputStream){
			stream = (InputStream) value; 
		}else{
			byte[] bytes = (byte[])value;
			stream = new ByteArrayInputStream(bytes);
		}
		int size = this.sizeCounter.parse(stream);
		Map map = createMap(size);
		// Registered before entries are parsed; a count of 0 returns the empty map.
		AliasProcessor.register(map);
		for (int i = 0; i < size; i++) {
			Object key =  ((TransformerElement) getParent()).parse(stream, argMap);
			Object e =  ((TransformerElement) getParent()).parse(stream, argMap);
			map.put(key, e);
		}
		return map;
	}

	protected abstract Map createMap(int size) ;

}
