/*
 * Validation style for raw byte streams. validate requires a byte[] value and maps any other type
 * to a validation error, then delegates to validateInternal, which returns null for every input.
 */
package com.melvitix.pe.validation.style;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractStyle;
import com.melvitix.pe.validation.ValidationException;

import java.util.Map;

/**
 * 原始数据流的验证，如证书、XML、签名报文等。
 *
 */
public class StreamStyleImpl extends AbstractStyle{
	public Object validate(String c, Object v, Map p, Context ctx) 
			throws ValidationException {
			try
			{
				return validateInternal(c,(byte[])v,p,ctx);
			}catch(ClassCastException ex) {
				// The error key "invalid_stream" is raised with the field name as its only message
				// argument, while a null value passes the cast and is not reported.
				throw new ValidationException("invalid_stream",new Object[]{c});
			}
	}
	protected Object validateInternal(String cname, byte[] stream,Map p, Context ctx) 
            throws ValidationException {
        return null;
    }
}
