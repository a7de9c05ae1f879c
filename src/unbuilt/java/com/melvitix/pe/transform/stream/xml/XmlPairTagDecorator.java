/*
 * Wraps one child transformer element so its output appears as a name/value pair: an outer pair
 * tag holding a name tag with the alias or child name, followed by a value tag holding the child's
 * formatted output. The wrapping bytes are built on the first format call and then reused, so the
 * tag names, alias and child must all be set before that call. Null and blank values are handled
 * according to the child's default value and the skipEmpty flag. Parsing always throws.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Format2Stream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

public class XmlPairTagDecorator extends TransformerElement implements
		Format2Stream {

	private String nameTagName;

	private String valueTagName;

	private String pairTagName;

	private String aliasName;

	/**
	 * When true, an extra CRLF follows each pair written.
	 */
	private boolean newLineAfter;

	/**
	 * When true, a blank String value for a child Field with no default produces no output.
	 */
	private boolean skipEmpty;

	/**
	 * The single wrapped element; its name is what this decorator reports as its own.
	 */
	private TransformerElement child;

	private byte[] openBytes;

	private byte[] closeBytes;

	private static final String NEWLINE = "\r\n";

	private static final byte[] NEWLINE_BYTES = NEWLINE.getBytes();

	public XmlPairTagDecorator() {
		newLineAfter = false;
		skipEmpty = false;
	}

	public Object format(Object value, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.format(out, value, context);
		return out.toByteArray();
	}

	/**
	 * @see com.melvitix.pe.transform.stream.Format2Stream#format(java.io.OutputStream,
	 *      java.lang.Object, java.util.Map)
	 */
	public void format(OutputStream out, Object value, Map context)
			throws TransformException {
		// The bytes are built once and cached. With pair "item", name "k", value "v" and child
		// "amt", the open bytes are <item>CRLF<k>amt</k>CRLF<v> and the close bytes
		// </v>CRLF</item>CRLF. The name text is not escaped.
		if (openBytes == null) {
			if (this.aliasName != null) {
				openBytes = new StringBuffer().append('<').append(
						this.pairTagName).append('>').append(NEWLINE).append('<').append(
						this.nameTagName).append(">").append(aliasName).append(
						"</").append(this.nameTagName).append('>').append(
						NEWLINE).append('<').append(this.valueTagName).append(
						">").toString().getBytes();

				closeBytes = new StringBuffer().append("</").append(
						this.valueTagName).append('>').append(NEWLINE).append(
						"</").append(this.pairTagName).append('>').append(
						NEWLINE).toString().getBytes();
			} else {
				// Without an alias, getName reads the child's name, so addChild must be called
				// before the first format.
				openBytes = new StringBuffer().append('<').append(
						this.pairTagName).append('>').append(NEWLINE).append('<').append(
						this.nameTagName).append(">").append(getName()).append(
						"</").append(this.nameTagName).append('>').append(
						NEWLINE).append('<').append(this.valueTagName).append(
						">").toString().getBytes();

				closeBytes = new StringBuffer().append("</").append(
						this.valueTagName).append('>').append(NEWLINE).append(
						"</").append(this.pairTagName).append('>').append(
						NEWLINE).toString().getBytes();
			}
		}
		try {
			if (value == null) {
				// For a Field child, a null value is written as its default text, unescaped, or as
				// an empty value tag.
				if (this.child instanceof Field) {
					Field field = (Field) child;
					out.write(openBytes);
					if (field.getDefaultValue() != null)
						out.write(field.getDefaultValue().getBytes());
					out.write(closeBytes);
					if (this.newLineAfter) {
						out.write(NEWLINE_BYTES);
					}
				} else {
					// For any other child, the newLineAfter break is placed inside the value tag
					// instead of after the pair.
					out.write(openBytes);
					if (this.newLineAfter) {
						out.write(NEWLINE_BYTES);
					}
					out.write(closeBytes);
				}
			} else {
				// The skipEmpty test casts the value to String, so a non-String value reaching it
				// fails and is wrapped as a TransformException.
				if (skipEmpty && this.child instanceof Field
						&& ((Field) child).getDefaultValue() == null
						&& ((String) value).trim().length() == 0)
					return;

				out.write(openBytes);
				// A streaming child writes straight to out; any other child must return a byte
				// array from format.
				if (this.child instanceof Format2Stream)
					((Format2Stream) this.child).format(out, value, context);
				else
					out.write((byte[]) this.child.format(value, context));

				out.write(closeBytes);
				// The close bytes already end with CRLF, so this adds an empty line after the
				// pair.
				if (this.newLineAfter) {
					out.write(NEWLINE_BYTES);
				}
			}
		} catch (Exception e) {
			throw new TransformException(this.getClass().getName()
					+ ".format error: " + this.getName(), e);
		}
	}

	/**
	 * @see com.melvitix.pe.transform.TransformerElement#parse(java.lang.Object,
	 *      java.util.Map)
	 */
	public Object parse(Object data, Map context) throws TransformException {
		throw new TransformException(this.getClass().getName()
				+ ".parse unsupported method" + this.getName());
	}

	/**
	 * @see com.melvitix.pe.util.config.Element#addChild(java.lang.Object)
	 */
	public void addChild(Object child) {
		// Only one child is held; a later call replaces the earlier child.
		this.child = (TransformerElement) child;
	}

	/**
	 * @see com.melvitix.pe.util.config.Element#getChildren()
	 */
	public Object[] getChildren() {
		// The array always has one entry, which is null until a child is added.
		return new Object[] { this.child };
	}

	/**
	 * @see com.melvitix.pe.util.config.Element#getName()
	 */
	public String getName() {
		return this.child.getName();
	}

	/**
	 * Set the value of format property.
	 * 
	 * @param newLineAfter
	 *            The value to set.
	 */
	public void setFormat(boolean newLineAfter) {
		this.newLineAfter = newLineAfter;
	}

	/**
	 * Set the value of skipEmpty property.
	 * 
	 * @param skipEmpty
	 *            The value to set.
	 */
	public void setSkipEmpty(boolean skipEmpty) {
		this.skipEmpty = skipEmpty;
	}

	/**
	 * Get the value of valueTagName.
	 * 
	 * @return Returns the valueTagName.
	 */
	public String getValueTagName() {
		return valueTagName;
	}

	/**
	 * Set the value of valueTagName.
	 * 
	 * @param valueTagName
	 *            The valueTagName to set.
	 */
	public void setValueTagName(String valueTagName) {
		this.valueTagName = valueTagName;
	}

	/**
	 * Set the value of aliasName.
	 * 
	 * @param aliasName
	 *            The value to set.
	 */
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	/**
	 * Set the value of nameTagName.
	 * 
	 * @param nameTagName
	 *            The value to set.
	 */
	public void setNameTagName(String nameTagName) {
		this.nameTagName = nameTagName;
	}

	/**
	 * Set the value of pairTagName.
	 * 
	 * @param pairTagName
	 *            The value to set.
	 */
	public void setPairTagName(String pairTagName) {
		this.pairTagName = pairTagName;
	}

}
