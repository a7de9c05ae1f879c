/*
 * Delegates formatting and parsing to another transformer looked up by id in the element factory.
 * The id is either the fixed include attribute or the String stored in the context under key,
 * optionally with the prefix added in front. The delegate's format must return a byte[], which is
 * copied into the stream. checkAttr requires exactly one of include and key, and setElementFactory
 * must have run before use.
 */
package com.melvitix.pe.transform.json;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.util.config.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class JsonInclude extends AbstractMultiJsonElement {
	
	private String prefix;
	private String key;
	private String include;

	@SuppressWarnings("rawtypes")
	@Override
	protected void formatValue(OutputStream out, Object data, Map context)
			throws TransformException {
		
		// The lookup happens before data is examined, so even null data needs an id that resolves.
		Transformer t = getTransformer(data, context);
		Object result = t.format(data, context);
		try {
			// A null result writes JSON null.
			if(result == null) {
				out.write(NULL);
			}
			else {
				if(result instanceof byte[]) {
					out.write((byte[])result);
				}
				else {
					throw new TransformException("The format result of Include '" + getName() +
						"' is not byte[]");
				}
			}
		} 
		catch (IOException e) {
			throw new TransformException(e);
		}
		
	}

	@SuppressWarnings("rawtypes")
	private Transformer getTransformer(Object data, Map context)
			throws TransformException {
		String id = null;
		// The fixed include id takes precedence; otherwise the id is read from the context at
		// runtime, and a non-String context value throws ClassCastException. For example, key
		// type, context {type=order} and prefix json. resolve to json.order.
		if(include != null) {
			id = include;
		}
		else {
			id = (String) context.get(key);
		}
		if(id == null) {
			throw new TransformException("value for " + key + " in Include not found");
		}
		if(prefix != null) {
			id = prefix+id;
		}
		// An element that is found but is not a Transformer fails the cast below.
		Element ele = elementFactory.getElement(id);
		if(ele == null) {
			throw new TransformException("configuration for '" + getName()
				+ "' not found:" + id);
		}
		return (Transformer) ele;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getInclude() {
		return include;
	}

	public void setInclude(String include) {
		this.include = include;
	}
	
	@Override
	public void checkAttr() {
		if(include != null && key != null) {
			throw new IllegalArgumentException("Include " + getName() + 
				" can only set one of both attribute 'include' and 'key'");
		}
		if(include == null && key == null) {
			throw new IllegalArgumentException("Include " + getName() +
				"must set one of both attribute 'include' and 'key'");
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Object parseValue(Object data, Map context)
			throws TransformException {
		// Unlike format, parse returns null for null data without resolving a transformer.
		if(data == null) {
			return null;
		}
		Transformer t = getTransformer(data, context);
		return t.parse(data, context);
	}

	@Override
	protected String getAttrsStr() {
		StringBuilder sb = new StringBuilder();
		// Unset attributes render as empty quotes, for example key="" include="x" prefix="".
		sb.append("key=\"").append(key == null ? "" : key).append("\"");
		sb.append(" include=\"").append(include == null ? "" : include).append("\"");
		sb.append(" prefix=\"").append(prefix == null ? "" : prefix).append("\"");
		return sb.toString();
	}
	
}
