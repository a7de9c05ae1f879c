package com.melvitix.pe.transform.json;

import com.melvitix.pe.transform.TransformException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.BeanWrapperImpl;

/**
 * A JSON object: format writes {"alias or name":value,...} from a Map or a bean, one member per
 * child; parse gives a Map keyed by the child names. As the root of a definition it also takes
 * the raw message (InputStream, byte[] or String) and reads it into a JSON tree first.
 */
public class JsonObject extends AbstractMultiJsonElement {

	private static final byte[] L_BRACE = "{".getBytes();
	private static final byte[] R_BRACE = "}".getBytes();

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@SuppressWarnings("rawtypes")
	@Override
	protected void formatValue(OutputStream out, Object data, Map context)
			throws TransformException {
		try {
			if(data == null) {
				out.write(NULL);
				return;
			}
			BeanWrapperImpl bean = data instanceof Map ? null : new BeanWrapperImpl(data);
			out.write(L_BRACE);
			int index = 0;
			for(AbstractJsonElement child : children) {
				Object value = bean == null ? ((Map) data).get(child.getName())
					: (bean.isReadableProperty(child.getName()) ? bean.getPropertyValue(child.getName()) : null);
				if(value == null && child.isSkipNull()) {
					continue;
				}
				if(!child.calCondition(context, data)) {
					continue;
				}
				if(index > 0) {
					out.write(COMMA);
				}
				String key = child.getAlias() == null ? child.getName() : child.getAlias();
				out.write(QUOTE);
				out.write(key.getBytes("UTF-8"));
				out.write(QUOTE);
				out.write(COLON);
				child.format(out, value, context);
				index ++;
			}
			out.write(R_BRACE);
		}
		catch(IOException e) {
			throw new TransformException(e);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected Object parseValue(Object data, Map context)
			throws TransformException {
		JsonNode node = readTree(data);
		if(node == null || node.isNull()) {
			return null;
		}
		if(!node.isObject()) {
			throw new TransformException(node.toString() + " is not object");
		}
		Map result = new LinkedHashMap();
		for(AbstractJsonElement child : children) {
			String key = child.getAlias() == null ? child.getName() : child.getAlias();
			JsonNode item = node.get(key);
			Object value = child.parse(item == null || item.isNull() ? null : item, context);
			if(value != null) {
				result.put(child.getName(), value);
			}
		}
		return result;
	}

	private JsonNode readTree(Object data) throws TransformException {
		try {
			if(data instanceof InputStream) {
				return MAPPER.readTree((InputStream) data);
			}
			if(data instanceof byte[]) {
				return MAPPER.readTree((byte[]) data);
			}
			if(data instanceof String) {
				return MAPPER.readTree((String) data);
			}
		}
		catch(IOException e) {
			throw new TransformException(e);
		}
		return (JsonNode) data;
	}

}
