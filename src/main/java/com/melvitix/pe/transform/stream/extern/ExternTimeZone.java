/*
 * Externalizes a java.util.TimeZone as its ID string, and the parent element encodes that string
 * on both write and read. Only the stream-based format works; the context-based format throws.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TimeZone;

/**
 * @see com.melvitix.pe.transform.stream.extern.ExternBean
 * @see com.melvitix.pe.transform.stream.extern.ExternThrowable
 */
public class ExternTimeZone extends TransformerElement implements
		Format2Extern {

	public Object format(Object in, Map context) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object in, OutputStream out) throws TransformException {
		TimeZone tz = (TimeZone) in;
		try {
			((Format2Extern) getParent()).format(tz.getID(), out);
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".format error: ", e);
		}
	}

	public Object parse(Object in, Map context) throws TransformException {
		InputStream is;
		if (in instanceof InputStream)
			is = (InputStream) in;
		else
			is = new ByteArrayInputStream((byte[]) in);

		// The alias id is taken before the nested ID string is parsed, and the placeholder is
		// replaced by the zone afterwards. The zone therefore keeps the registration position it
		// held before its contents were read.
		int id = AliasProcessor.register(new Object());
		// TimeZone.getTimeZone returns GMT for an ID it does not recognise instead of failing.
		TimeZone result = TimeZone.getTimeZone((String) ((TransformerElement) getParent()).parse(is, context));

		AliasProcessor.replaceRegister(id, result);
		return result;
	}
}
