package com.melvitix.pe.transform.json;

import com.melvitix.pe.transform.TransformException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * A JSON string: any value is written as its text (after the mapping), quoted and escaped; parse
 * gives the node's text, mapped back through the reverse mapping.
 */
public class JsonString extends AbstractSimpleJsonElement {

	@SuppressWarnings("rawtypes")
	@Override
	protected void formatValue(OutputStream out, Object data, Map context)
			throws TransformException {
		try {
			if(data == null) {
				out.write(NULL);
			}
			else {
				String value = getMappingValue(String.valueOf(data));
				out.write(QUOTE);
				out.write(JsonStringEncoder.getInstance().quoteAsUTF8(value));
				out.write(QUOTE);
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
		if(data instanceof JsonNode && !((JsonNode) data).isNull()) {
			String s = ((JsonNode) data).asText();
			if(reverseMapping != null && reverseMapping.containsKey(s)) {
				return reverseMapping.get(s);
			}
			return s;
		}
		return null;
	}

}
