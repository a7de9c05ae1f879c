/*
 * Shared base for the JSON elements. Formatting either writes straight to a stream or, through the
 * overload that returns an Object, collects the bytes into a byte array; in both cases a null
 * context is replaced by an empty map before the subclass's formatValue runs. Parsing likewise
 * fills in an empty context and delegates to the subclass's parseValue, and for simple elements it
 * substitutes the configured default value when the result is null. Subclasses share the byte
 * constants, the element factory injected through setElementFactory, and calCondition, which
 * evaluates an optional OGNL condition against the context and value.
 */
package com.melvitix.pe.transform.json;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractJsonElement extends TransformerElement
	implements Format2Stream, ElementFactoryAware {
	/**
	 * These byte constants come from getBytes(), so they are encoded with the platform default
	 * charset.
	 */
	protected static final byte[] QUOTE = "\"".getBytes();
	protected static final byte[] COLON = ":".getBytes();
	protected static final byte[] NULL = "null".getBytes();
	protected static final byte[] COMMA = ",".getBytes();
	protected Log logger = LogFactory.getLog(getClass());
	
	private String alias;
	private boolean skipNull = false;
	private String condition;
	
	protected ElementFactory elementFactory;
	
	private OgnlExpr ognl = new OgnlExpr();
	
	private String tagName;
	
	@Override
	public Object format(Object data, Map context) throws TransformException {
		// Buffers the output of the stream overload, so the caller gets the whole JSON text as one
		// byte[]; a null context is handled by that overload.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out,data,context);
		return out.toByteArray();
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean isSkipNull() {
		return skipNull;
	}

	public void setSkipNull(boolean skipNull) {
		this.skipNull = skipNull;
	}
	
	@Override
	public Object parse(Object data, Map context) throws TransformException {
		// A null context becomes a fresh insertion-ordered map, so parseValue never receives null
		// from this path.
		if(context == null) {
			context = new LinkedHashMap();
		}
		Object value = parseValue(data,context);
		// Only AbstractSimpleJsonElement subclasses carry a default; for example, a JsonNumber
		// given null data returns its defaultValue String as is, in place of null.
		if(value == null && AbstractSimpleJsonElement.class.isInstance(this)) {
			AbstractSimpleJsonElement simple = (AbstractSimpleJsonElement) this;
			value = simple.getDefaultValue();
		}
		return value;
	}
	
	protected abstract Object parseValue(Object data, Map context) throws TransformException;

	@SuppressWarnings("rawtypes")
	@Override
	public void format(OutputStream out, Object data, Map context)
			throws TransformException {
		// An empty HashMap stands in for a null context, so formatValue and any child elements can
		// read it without null checks.
		if(context == null) {
			context = new HashMap();
		}
		formatValue(out,data,context);
	}
	
	@SuppressWarnings("rawtypes")
	protected abstract void formatValue(OutputStream out, Object data, Map context)
		throws TransformException;

	@Override
	public void setElementFactory(ElementFactory ef) {
		this.elementFactory = ef;
	}
	
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
	
	@SuppressWarnings("rawtypes")
	protected boolean calCondition(Map context,Object value) {
		if(condition != null) {
			Boolean b = (Boolean)ognl.getValue(condition,context,value);
			return b == null ? true : b.booleanValue();
		}
		return true;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	/**
	 * Hook for subclasses to validate their combination of attributes; the base accepts any
	 * combination.
	 */
	public void checkAttr() {
		//default do nothing
	}
	
	/**
	 * Subclasses return extra attribute text for toString; null means nothing is appended.
	 */
	protected String getAttrsStr() {
		return null;
	}
	
	@Override
	public String toString() {
		// Renders the element as a self-closing tag; for example, tag name Int, name age and no
		// extra attributes gives <Int name="age"/>.
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(getTagName());
		sb.append(" name=\"").append(getName()).append("\"");
		String attrs = getAttrsStr();
		if(attrs != null) {
			sb.append(" ").append(attrs);
		}
		sb.append("/>");
		return sb.toString();
	}
}
