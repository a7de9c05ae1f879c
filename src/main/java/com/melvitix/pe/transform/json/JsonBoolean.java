/*
 * Writes true or false for a value, treating null as false and reading non-Boolean values by their
 * lowercased text, and parses a Jackson node into a Boolean with asBoolean.
 */
package com.melvitix.pe.transform.json;

import com.melvitix.pe.transform.TransformException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * 描述：
 * <p>
 * 非 Boolean 的值会转换为小写字符串来模糊判断
 */
public class JsonBoolean extends AbstractSimpleJsonElement {
	
	private static final byte[] FALSE = "false".getBytes();
	private static final byte[] TRUE = "true".getBytes();

	@SuppressWarnings("rawtypes")
	@Override
	protected void formatValue(OutputStream out, Object data, Map context)
			throws TransformException {
		try {
			// Null formats as false, not as JSON null.
			if(data == null) {
				out.write(FALSE);
			}
			else if(data instanceof Boolean) {
				out.write(((Boolean) data).booleanValue() ? TRUE : FALSE);
			}
			else {
				// Other values are matched case-insensitively, and only "true", "1", "y", "yes"
				// and "on" give true.
				String s = String.valueOf(data).toLowerCase();
				boolean b = s.equals("true") || s.equals("1")
					|| s.equals("y") || s.equals("yes") || s.equals("on");
				out.write(b ? TRUE : FALSE);
			}
		} 
		catch (IOException e) {
			throw new TransformException(e);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Object parseValue(Object data, Map context)
			throws TransformException {
		if(data == null) {
			return null;
		}
		if(data instanceof JsonNode) {
			// Jackson's asBoolean falls back to false when the node cannot be read as a boolean,
			// so a JsonNode input never parses to null.
			return ((JsonNode) data).asBoolean();
		}
		return null;
	}

}
