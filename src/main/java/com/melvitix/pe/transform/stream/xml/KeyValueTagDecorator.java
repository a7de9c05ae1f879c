/*
 * Writes one field as a pair of XML-style elements: a Key element whose value attribute is the
 * field name, then a Value element carrying the declared type and the wrapped child's output. The
 * Key bytes and the Value opening are built on the first format call and cached, so tagName,
 * keyType and type must be set before then, and type must be non-null. For example, child name
 * acct, keyType and type java.lang.String and child output 123 give <Key type="java.lang.String"
 * value="acct"/><Value type="java.lang.String" value="123"/>. The byte-array format delegates to
 * the stream format.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.transform.stream.Normalizable;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 输出key/value形式的标签:<br/>
 * &lt;Key type="..." value="..."/&gt;&lt;Value type="..." value="..."/&gt;
 * @see Field
 */
public class KeyValueTagDecorator extends TransformerElement implements Format2Stream {
	/**
	 * Produces the value text and, through getName, the default name; each addChild call replaces
	 * it, and it must be set before formatting.
	 */
	private TransformerElement child;
	private String tagName;
	/**
	 * The exact string java.util.ArrayList puts the child output inside <Value ...>...</Value>
	 * instead of a value attribute.
	 */
	private String type;
	private String keyType;
	
	public String getKeyType() {
		return keyType;
	}
	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
	public String getTagName() {
		return tagName;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	private boolean format = false;
	/**
	 * Applies only to a Field child without a default value: whitespace-only String data then
	 * writes nothing, not even the Key element.
	 */
	private boolean skipEmpty = false;
	private static final String NEWLINE = "\r\n"; 
	private static final byte[] NEWLINEBYTES = NEWLINE.getBytes();


	/**
	 * Holds the opening of the Value element, while beginXml holds the complete Key element.
	 */
	private byte[] endXml;
	private byte[] beginXml;

	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, data, context);
		return out.toByteArray();
	}
	
	public void format(OutputStream out, Object data, Map context) throws TransformException {
		if(beginXml == null) {
			String name = tagName != null?tagName:getName();
			beginXml = new StringBuffer()
		    .append('<').append("Key").append(" type=\"")
		    .append(keyType).append("\" value=\"").append(name).append("\"").append("/>").toString().getBytes();
			if(type.equals("java.util.ArrayList")) {
				endXml = new StringBuffer().append("<").append("Value").append(" type=\"").append(type).append("\"").append(">").toString().getBytes();
			} else {
				endXml = new StringBuffer().append("<").append("Value").append(" type=\"").append(type).append("\"").append(" value=\"").toString().getBytes();
			}
			
		}
		try {
			// Null data never reaches the child: a list type gets an empty Value element, and
			// otherwise the value attribute is empty or holds a Field child's default value.
			if(data == null) {
				if(type.equals("java.util.ArrayList")) {
					out.write(beginXml);
					out.write(endXml);
					out.write("</Value>".getBytes());
					if(format) out.write(NEWLINEBYTES);
				} else {
					if(!(child instanceof Field)) {
						out.write(beginXml);
						out.write(endXml);
						out.write('"');
						out.write("/>".getBytes());
						if(format) out.write(NEWLINEBYTES);				
					} else {
						Field field = (Field)child;
						out.write(beginXml);
						out.write(endXml);
						if(field.getDefaultValue() != null) {
							out.write(field.getDefaultValue().getBytes());
						}
						out.write('"');
						out.write("/>".getBytes());
						if(format) out.write(NEWLINEBYTES);				
					}
				}
				return;
			}
			if(skipEmpty && (child instanceof Field) && ((Field)child).getDefaultValue() == null) {
				String value = (String)data;
				if(value.trim().length() == 0) return;
			}
			out.write(beginXml);
			out.write(endXml);
			// A streaming child writes straight into out; any other child must return a byte array
			// from format.
			if(child instanceof Format2Stream){
				((Format2Stream)child).format(out, data, context);
			} else {
				byte[] result = (byte[])child.format(data, context);
				out.write(result);
			}
			if(type.equals("java.util.ArrayList")) {
				out.write("</Value>".getBytes());
			} else {
				out.write("\"/>".getBytes());
			}
			if(format) out.write(NEWLINEBYTES);
		} catch (Exception e) {
            throw new TransformException(getClass().getName() + ".format error: " + getName(),e);
		}
	}

	public Object parse(Object in, Map context) throws TransformException {
		throw new TransformException(getClass().getName()+".parse unsupported method"+getName());
	}

	public void addChild(Object child) {
		this.child = (TransformerElement)child;
		if(child instanceof Normalizable) {
			((Normalizable)child).setXml(true);
		}
	}
	
	public Object[] getChildren(){
		return new Object[]{child};
	}

	public String getName() {
		return child.getName();
	}
	public void setFormat(boolean format){
		this.format = format;
	}
	public void setSkipEmpty(boolean skipEmpty) {
		this.skipEmpty = skipEmpty;
	}	
}
