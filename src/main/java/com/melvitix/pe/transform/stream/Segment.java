package com.melvitix.pe.transform.stream;

import com.melvitix.pe.transform.CurrentContextAware;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of fields in message order. Format writes each child with the map value under the
 * child's name; parse reads each child from the stream and stores its value under that name.
 * A nested segment with no value of its own formats the whole map, and a nameless nested result
 * map is merged into the parent. Skip children write and consume filler only.
 */
public class Segment extends TransformerElement implements Format2Stream, ElementFactoryAware {

	protected List elements = new ArrayList();

	protected ElementFactory elementFactory;

	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, data, context);
		return out.toByteArray();
	}

	public void format(OutputStream out, Object data, Map context) throws TransformException {
		if (data == null) {
			data = new HashMap(0);
		}
		if (!(data instanceof Map)) {
			throw new TransformException(getClass().getName() + ".format error: invalid input data: "
					+ data.getClass().getName() + " for Element: " + getName());
		}
		Map map = (Map) data;
		for (int i = 0; i < elements.size(); i++) {
			Element element = (Element) elements.get(i);
			try {
				Object value = element instanceof Skip || element.getName() == null ? null : map.get(element.getName());
				if (value == null && element instanceof Segment) {
					value = map;
				}
				if (element instanceof Format2Stream) {
					((Format2Stream) element).format(out, value, map);
				} else if (element instanceof TransformerElement) {
					byte[] bytes = (byte[]) ((TransformerElement) element).format(value, map);
					if (bytes != null) {
						out.write(bytes);
					}
				}
			} catch (TransformException e) {
				throw e;
			} catch (Exception e) {
				throw new TransformException(getClass().getName() + ".format error: " + element.getName(), e);
			}
		}
	}

	public Object parse(Object input, Map context) throws TransformException {
		InputStream in = input instanceof InputStream ? (InputStream) input : new ByteArrayInputStream((byte[]) input);
		Map result = new LinkedHashMap();
		Map ctx = context == null ? result : context;
		for (int i = 0; i < elements.size(); i++) {
			Element element = (Element) elements.get(i);
			if (!(element instanceof TransformerElement)) {
				continue;
			}
			boolean aware = element instanceof CurrentContextAware;
			if (aware) {
				((CurrentContextAware) element).setCurrentContext(result);
			}
			Object value;
			try {
				value = ((TransformerElement) element).parse(in, ctx);
			} finally {
				if (aware) {
					((CurrentContextAware) element).setCurrentContext(null);
				}
			}
			if (value == null || element instanceof Skip) {
				continue;
			}
			if (value instanceof NameValuePair) {
				NameValuePair pair = (NameValuePair) value;
				result.put(pair.getName(), pair.getValue());
			} else if (value instanceof Map && element.getName() == null) {
				result.putAll((Map) value);
			} else {
				result.put(element.getName(), value);
			}
		}
		return result;
	}

	public void setElementFactory(ElementFactory elementFactory) {
		this.elementFactory = elementFactory;
	}

	public void addChild(Object child) {
		elements.add(child);
	}

	public void addChild(int index, Object child) {
		elements.add(index, child);
	}

	public void removeChild(int index) {
		elements.remove(index);
	}

	public void removechild(Object child) {
		elements.remove(child);
	}

	public Object[] getChildren() {
		return elements.toArray();
	}

	public Object getChild(int index) {
		return elements.get(index);
	}

	public Object getChild(String name) {
		for (int i = 0; i < elements.size(); i++) {
			Element element = (Element) elements.get(i);
			if (name.equals(element.getName())) {
				return element;
			}
		}
		return null;
	}
}
