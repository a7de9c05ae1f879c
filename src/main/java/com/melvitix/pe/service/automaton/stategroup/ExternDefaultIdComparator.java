/*
 * Writes a DefaultIdComparator to a stream as its key list string and rebuilds one from that
 * string, both through a StringUtil set to width 1. The key list is the only part of the
 * comparator that is stored.
 */
package com.melvitix.pe.service.automaton.stategroup;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.DefaultIdComparator;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.extern.AliasProcessor;
import com.melvitix.pe.transform.stream.extern.Format2Extern;
import com.melvitix.pe.transform.stream.extern.StringUtil;

import java.io.OutputStream;
import java.util.Map;

public class ExternDefaultIdComparator extends TransformerElement implements
		Format2Extern  {
	private StringUtil stringUtil = new StringUtil();

	public ExternDefaultIdComparator(){
		stringUtil.setWidth(1);
	}
	
	public Object format(Object source, Map extra) throws TransformException {
		// Only the stream form of format is supported; this map form always throws.
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object source, OutputStream dist)
			throws TransformException {
		// The cast sits outside the try, so a source of another type raises ClassCastException
		// instead of a wrapped TransformException.
		DefaultIdComparator comparator = (DefaultIdComparator) source;
		try {
			stringUtil.format(comparator.getKeyList(), dist);
		} catch (Exception ex) {
			throw new TransformException(this.getClass().getName()
					+ ".format error: ", ex);
		}
	}

	public Object parse(Object source, Map extra) throws TransformException {
		String keyList = (String) stringUtil.parse(source, null);
		DefaultIdComparator comparator = new DefaultIdComparator(keyList);
		// The rebuilt comparator is registered with AliasProcessor before it is returned, as
		// ExternState does for each state it creates.
		AliasProcessor.register(comparator);
		return comparator;
	}

}
