package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Base of the variable-length fields: the typed field (set by the subclass) turns the value into
 * bytes and back; the type code frames them exactly as VariableField does (L/P/B length prefix
 * of as many characters as the type has, l/p/b with a trailing zero, D delimiter, M end tag,
 * F line, X tags, R length held in another field).
 */
public abstract class VariableObject extends Field implements Format2Stream, ElementFactoryAware {

	protected ElementFactory elementFactory;

	private Field field;

	private String type;

	private VariableField frame = new VariableField();

	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, data, context);
		return out.toByteArray();
	}

	public void format(OutputStream out, Object data, Map context) throws TransformException {
		Object value = super.format(data, context);
		formatStream(out, value == null ? null : field.format(value, context), context);
	}

	/**
	 * Writes the field's bytes with the framing of the type.
	 */
	protected void formatStream(OutputStream out, Object bytes, Map context) throws TransformException {
		frame.format(out, bytes, context);
	}

	public Object parse(Object in, Map context) throws TransformException {
		InputStream is = in instanceof InputStream ? (InputStream) in : new ByteArrayInputStream((byte[]) in);
		return field.parse(parseStream(is, context), context);
	}

	/**
	 * Reads the framed bytes of one value.
	 */
	public Object parseStream(InputStream in, Map context) throws TransformException {
		return frame.parse(in, context);
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
		frame.setType(type);
	}

	public void setName(String name) {
		super.setName(name);
		frame.setName(name);
		field.setName(name);
	}

	public void setLength(int length) {
		super.setLength(length);
		field.setLength(length);
	}

	public void setEncoding(String encoding) {
		super.setEncoding(encoding);
		frame.setEncoding(encoding);
		field.setEncoding(encoding);
	}

	public void setElementFactory(ElementFactory elementFactory) {
		this.elementFactory = elementFactory;
	}
}
