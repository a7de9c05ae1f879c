/*
 * Converts a DefaultIdComparator to and from a stream record that holds only its key list string.
 * Each comparator it rebuilds is registered with AliasProcessor, and the Map-based format entry
 * point is rejected.
 */
package com.melvitix.pe.transform.stream.extern.automaton;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.DefaultIdComparator;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.extern.AliasProcessor;
import com.melvitix.pe.transform.stream.extern.Format2Extern;
import com.melvitix.pe.transform.stream.extern.StringUtil;

import java.io.OutputStream;
import java.util.Map;

public class ExternDefaultIdComparator extends TransformerElement implements Format2Extern {
	private StringUtil stringUtil = new StringUtil();
	
	/**
	 * Sets the StringUtil width to 1, the same setting ExternState uses for its strings.
	 */
	public ExternDefaultIdComparator() {			
		stringUtil.setWidth(1);
	}

	public Object format(Object data, Map context) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object data, OutputStream out) throws TransformException {
		// This cast sits outside the try block, so an argument of another type fails with
		// ClassCastException rather than TransformException.
		DefaultIdComparator cp=(DefaultIdComparator)data;
		try {
			stringUtil.format(cp.getKeyList(), out);
		} catch (Exception e) {
			throw new TransformException(getClass().getName() + ".format error: "
					, e);
		}
	}

	public Object parse(Object input, Map context) throws TransformException {
		String keyList = (String)stringUtil.parse(input, null);
		Object obj = new DefaultIdComparator(keyList);
		AliasProcessor.register(obj);
		return obj;
	}
}
