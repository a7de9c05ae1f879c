/*
 * Writes a Number as bare JSON text, passing that text through the optional mapping, and parses a
 * Jackson node's text into the Java number type named by the tag name. Tag names that are not
 * recognised make parsing return null.
 */
package com.melvitix.pe.transform.json;

import com.melvitix.pe.transform.TransformException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

/**
 * 描述：
 * <p>
 * 解析结果的类型由标签名决定
 */
public class JsonNumber extends AbstractSimpleJsonElement {

	@SuppressWarnings("rawtypes")
	@Override
	protected void formatValue(OutputStream out, Object data, Map context)
			throws TransformException {
		try {
			if(data == null) {
				out.write(NULL);
			}
			else {
				// Data that is not a Number is rejected, not written as text.
				if(! (data instanceof Number)) {
					throw new TransformException("can't cast "+ data.getClass().getName() + " to " + Number.class.getName() + ",value=" + data);
				}
				String value = null;
				if(data instanceof BigInteger) {
					value = ((BigInteger) data).toString();
				}
				else if(data instanceof BigDecimal) {
					// toPlainString avoids exponent notation; for example, new BigDecimal("1E+3")
					// writes 1000 instead of 1E+3.
					value = ((BigDecimal) data).toPlainString();
				}
				else {
					value = data.toString();
				}
				
				// The mapping applies to the converted text, so mapping keys must match it exactly
				// (for example 1.0 for a Double of one), and the mapped result is written
				// unquoted.
				value = getMappingValue(value);
				
				out.write(value.getBytes());
			}
		}
		catch(IOException e) {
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
			JsonNode node = (JsonNode) data;
			String s = node.asText();
			if(s == null) {
				return null;
			}
			// The tag name selects the type; for example, tag Long with text 42 gives a Long of
			// 42, while text 3.5 under Int makes Integer.valueOf throw NumberFormatException.
			if("Int".equals(getTagName())) {
				return Integer.valueOf(s);
			}
			else if("Short".equals(getTagName())) {
				return Short.valueOf(s);
			}
			else if("Long".equals(getTagName())) {
				return Long.valueOf(s);
			}
			else if("Float".equals(getTagName())) {
				return Float.valueOf(s);
			}
			else if("Double".equals(getTagName())) {
				return Double.valueOf(s);
			}
			else if("BigDecimal".equals(getTagName())) {
				return new BigDecimal(s);
			}
			else if("BigInteger".equals(getTagName())) {
				return new BigInteger(s);
			}
		}
		// Both non-JsonNode data and unknown tag names end here as null, which parse then replaces
		// with the default value.
		return null;
	}

}
