/*
 * Writes a data map as a data/struct XML pair, then each configured child in order, then the
 * closing pair; children are dispatched as in XmlSegment, but there is no header and there are no
 * attributes. The wrapper tag bytes are built on the first format call from the tag name or
 * element name, and reused afterwards. The byte-array format wraps the stream format around an
 * in-memory buffer.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.transform.stream.Segment;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.util.config.Include;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

public class XmlStruct extends Segment {

	private String tagName;

	private byte[] beginXml;

	private byte[] endXml;

	/**
	 * When true (the default), null data writes nothing; when false, the empty wrapper pair is
	 * still written.
	 */
	private boolean option = true;

	private boolean format = false;

	private boolean skipBody = false;

	private String includePrefix = "fseg";

	private static final String NEWLINE = "\r\n";

	private static final byte[] NEWLINEBYTES = NEWLINE.getBytes();

	public String getTagName() {
		return tagName;
	}

	/**
	 * Only stores the name; the tag bytes are built lazily in format.
	 */
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.format(out, data, context);
		return out.toByteArray();
	}

	public void format(OutputStream out, Object data, Map context)
			throws TransformException {
		try {
			byte[] result = null;
			// Tags are cached after the first call, so setTagName or setFormat after that do not
			// change them. An empty name gives <data><struct>, "$" gives a bare <struct>, and any
			// other name such as acct gives <data name="acct"><struct>. With format on, CRLF goes
			// between the data and struct tags.
			if (beginXml == null) {
				String name = this.tagName != null ? this.tagName : this
						.getName();
				if (name.length() == 0) {// 名称为空时, data标签不带name属性
					beginXml = new StringBuffer().append("<data>").append(
							format ? NEWLINE : "").append("<struct>")
							.toString().getBytes();
					endXml = new StringBuffer().append("</struct>").append(
							format ? NEWLINE : "").append("</data>")
							.toString().getBytes();
				} else {
					if (name.equals("$")) {
						beginXml = new StringBuffer().append("<struct>")
								.toString().getBytes();
						endXml = new StringBuffer().append("</struct>")
								.toString().getBytes();
					} else {
						beginXml = new StringBuffer().append(
								"<data name=\"").append(name).append("\">")
								.append(format ? NEWLINE : "").append(
										"<struct>").toString().getBytes();
						endXml = new StringBuffer().append("</struct>").append(
								format ? NEWLINE : "").append("</data>")
								.toString().getBytes();
					}
				}
			}
			// A required struct with null data writes the empty pair, on separate lines when
			// formatting.
			if (data == null) {
				if (this.option)
					return;
				else if (format) {
					out.write(beginXml);
					out.write(NEWLINEBYTES);
					out.write(endXml);
					out.write(NEWLINEBYTES);
				} else {
					out.write(beginXml);
					out.write(endXml);
				}
			} else {
				out.write(beginXml);
				if (format) {
					out.write(NEWLINEBYTES);
				}
				if (!skipBody) {
					// Nested segments get the sub-map under their name or the whole data map.
					// Other stream formatters get the named value, and transformers return bytes.
					// Includes run only when their OGNL condition holds, and they get the caller's
					// context.
					for (int i = 0; i < this.elements.size(); i++) {
						Element element = (Element) this.elements.get(i);
						if (element instanceof Format2Stream) {
							if (element instanceof Segment) {
								Object includedData = ((Map) data).get(element.getName());
								if (includedData == null) {
									((Format2Stream) element).format(out, data, (Map) data);
								}
								else {
									((Format2Stream) element).format(out, includedData, (Map) data);
								}
							}
							else {
								((Format2Stream) element).format(out, ((Map) data).get(
										element.getName()), (Map) data);
							}
						} else if (element instanceof TransformerElement) {
							result = (byte[])((TransformerElement) element)
									.format(
											((Map) data)
													.get(element.getName()),
											(Map) data);

							out.write(result);
						} else if (element instanceof Include) {
							Include include = ((Include) element);
							String condition = include.getCondition();
							if (condition != null) {
								Expr expr = new OgnlExpr();
								Boolean b = (Boolean) expr.getValue(condition,
										(Map) data, (Map) data);
								if (!b) {
									continue;
								}
							}
							Transformer includeT = (Transformer) include
									.getElement(includePrefix, (Map) data);
							Object includedData = ((Map) data).get(element.getName());
							if (includedData == null) {
								includedData = data;
							}
							result = (byte[])includeT
									.format(includedData, context);
							out.write(result);
						}
					}
				}
				out.write(endXml);
				if (format) {
					out.write(NEWLINEBYTES);
				}
			}
		} catch (Exception e) {
			// Any failure, including I/O and expression errors, becomes a TransformException
			// naming this struct.
			throw new TransformException(this.getClass().getName()
					+ ".format error: " + this.getName(), e);
		}
	}

	/**
	 * Parsing is not supported; every call throws.
	 */
	public Object parse(Object in, Map context) throws TransformException {
		throw new TransformException(this.getClass().getName()
				+ ".parse unsupported method" + this.getName());
	}

	public void setOption(boolean b) {
		option = b;
	}

	public boolean isFormat() {
		return format;
	}

	public void setFormat(boolean format) {
		this.format = format;
	}

	public void setSkipBody(boolean b) {
		this.skipBody = b;
	}

	public void setIncludePrefix(String includePrefix) {
		this.includePrefix = includePrefix;
	}

}
