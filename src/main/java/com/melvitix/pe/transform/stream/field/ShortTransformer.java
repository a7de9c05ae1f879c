package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;

import java.util.Map;

/**
 * 短整型字段转换器。
 */
public class ShortTransformer extends Field {

	/* (non-Javadoc)
	 * @see com.melvitix.pe.transform.stream.Field#format(java.lang.Object, java.util.Map)
	 */
	public Object format(Object obj, Map attributes) throws TransformException {
		try {
			obj = super.format(obj, attributes);
            if (obj == null)
                return null;
			obj = obj.toString().getBytes(getEncoding());
		} catch (final Exception e) {
			TransformException transformException = new TransformException(getClass().getName() + ".format error: " + getName(),e);
			throw transformException;
		}
		return obj;
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.transform.stream.Field#parse(java.lang.Object, java.util.Map)
	 */
	public Object parse(Object obj, Map attributes) throws TransformException {
		try {
			byte[] bytes = (byte[]) obj;
			obj = new Short(new String(bytes, getEncoding()).trim());
		} catch (final Exception e) {
			TransformException transformException = new TransformException(getClass().getName() + ".parse error: " + getName(),e);
			throw transformException;
		}
		return obj;
	}
}
