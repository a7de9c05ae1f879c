/*
 * Wraps one child transformer's output in a nested XML pair: an outer pair tag, a name tag holding
 * the alias or the child's name, and a value tag holding the child's formatted bytes. The setters
 * and addChild must run before the first format call, because the opening and closing bytes are
 * built once and then reused. Data goes from format to the child, which either writes straight
 * into the stream or returns bytes that are copied in. Parsing is not supported.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Format2Stream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * XML格式化器包装对象
 */

public class XmlPairTagDecorator extends TransformerElement implements Format2Stream {
	/**
	 * Cached closing bytes, built together with beginXml on the first format call; later setter
	 * calls do not change them.
	 */
	private byte[] endXml;

	private byte[] beginXml;

	private TransformerElement child;

	private String aliasName;

	private String pairTagName;

	private String nameTagName;

	private String valueTagName;

	private boolean format = false;

	private boolean skipEmpty = false;

	private static final String NEWLINE = "\r\n";

	private static final byte[] NEWLINEBYTES;

	static {
		NEWLINEBYTES = NEWLINE.getBytes();
	}

	/**
	 * Collects the streamed output in memory and returns it as a byte array.
	 */
	public Object format(Object data, Map context)
			throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, data, context);
		return out.toByteArray();
	}

	public void format(OutputStream out, Object data, Map context) throws TransformException {
		// Both byte sequences use the platform default charset. For example, with pair tag "p",
		// name tag "n", value tag "v" and alias "a", beginXml is "<p>\r\n<n>a</n>\r\n<v>" and
		// endXml is "</v>\r\n</p>\r\n".
		if (beginXml==null) {
			if (aliasName!=null) {
				beginXml = 
					new StringBuffer().append('<').append(pairTagName).append(">").
			append(NEWLINE).append('<').append(nameTagName).append(">").append(aliasName).
					append("</").append(nameTagName).append(">").append(NEWLINE).append('<').
					append(valueTagName).append(">").toString().getBytes();
				endXml = 
					new StringBuffer().append("</").append(valueTagName).append(">").append(NEWLINE).
					append("</").append(pairTagName).append(">").append(NEWLINE).toString().getBytes();				
			}else{
				beginXml = 
					new StringBuffer().append('<').append(pairTagName).append(">").
					append(NEWLINE).append('<').append(nameTagName).append(">").append(getName()).
					append("</").append(nameTagName).append(">").append(NEWLINE).append('<').
					append(valueTagName).append(">").toString().getBytes();
				endXml = 
					new StringBuffer().append("</").append(valueTagName).append(">").append(NEWLINE).
					append("</").append(pairTagName).append(">").append(NEWLINE).toString().getBytes();				
			}
		}
		try {
			if (data==null) {
				// 对可能的缺省值进行支持
				if (!(child instanceof Field)) {
					out.write(beginXml);
					if (format) out.write(NEWLINEBYTES);
					out.write(endXml);
				}else{
					Field field = (Field)child;
					out.write(beginXml);
					if (field.getDefaultValue()!=null) {
						out.write(field.getDefaultValue().getBytes());
					}
					out.write(endXml);
					if (format) out.write(NEWLINEBYTES);
				}
			}else{
				// Applies only when the child is a Field without a default. The data is then cast
				// to String, and a blank value writes nothing at all.
				if (skipEmpty && (child instanceof Field)
						&& ((Field)child).getDefaultValue()==null) {
					String value = (String)data;
					if (value.trim().length()==0) {
						return;
					}
				}
				out.write(beginXml);
				// A child that streams writes directly into the output. Any other child must
				// return a byte array from format.
				if (child instanceof Format2Stream) {
					((Format2Stream)child).format(out, data, context);
				}else{
					byte[] result = (byte[])child.format(data, context);
					out.write(result);
				}
				out.write(endXml);
				if (format) out.write(NEWLINEBYTES);
			}
		}catch (Exception e) {
			throw new TransformException(getClass().getName() + ".format error: " + getName(), e);
		}
	}

	public Object parse(Object in, Map context) throws TransformException {
		throw new TransformException(getClass().getName() + ".parse unsupported method" + getName());
	}

	public void addChild(Object child) {
		this.child = (TransformerElement) child;
	}

	public Object[] getChildren() {
		return new Object[] { child };
	}

	/**
	 * Delegates to the child, so addChild must run before getName or format.
	 */
	public String getName() {
		return child.getName();
	}

	public void setFormat(boolean format) {
		this.format = format;
	}

	/**
	 * @param skipEmpty The skipEmpty to set.
	 */
	public void setSkipEmpty(boolean skipEmpty) {
		this.skipEmpty = skipEmpty;
	}

	/**
	 * @return Returns the valueTagName.
	 */
	public String getValueTagName() {
		return valueTagName;
	}

	/**
	 * @param valueTagName The valueTagName to set.
	 */
	public void setValueTagName(String valueTagName) {
		this.valueTagName = valueTagName;
	}

	/**
	 * @param aliasName The aliasName to set.
	 */
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	/**
	 * @param nameTagName The nameTagName to set.
	 */
	public void setNameTagName(String nameTagName) {
		this.nameTagName = nameTagName;
	}

	/**
	 * @param pairTagName The pairTagName to set.
	 */
	public void setPairTagName(String pairTagName) {
		this.pairTagName = pairTagName;
	}
}
