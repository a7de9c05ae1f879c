/*
 * Writes one data map as an XML element: an optional header line, then the opening tag with
 * attributes whose values are OGNL expressions evaluated against the data, then each configured
 * child element in order, then the closing tag. The byte-array format wraps the stream format
 * around an in-memory buffer. Tag bytes are built by setName or setTagName, and attribute
 * expressions are built by setXmlAttributes, so these setters must run before formatting. Children
 * get the data map as their context, while includes get the caller's context.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlSegment extends Segment {

	/**
	 * Header text; setXmlHead keeps its bytes in xmlHeadBytes, which are written before the
	 * element and followed by CRLF.
	 */
	private String xmlHead;

	private byte[] xmlHeadBytes;

	/**
	 * Maps each attribute name to an OGNL expression and is filled by setXmlAttributes; while
	 * null, the tag gets no attributes.
	 */
	private Map attributes;

	private Expr expr;

	private String tagName;

	/**
	 * Opening tag without its closing '>', for example "<item", so attributes can be appended
	 * before '>' is written.
	 */
	private byte[] beginXml;

	private byte[] endXml;

	/**
	 * When true (the default), null data writes nothing at all; when false, an empty element is
	 * still written.
	 */
	private boolean option = true;

	private boolean format = false;

	private boolean skipBody = false;

	/**
	 * Prefix passed to Include.getElement to resolve included transformers.
	 */
	private String includePrefix = "fseg";

	private static final String NEWLINE = "\r\n";

	private static final byte[] NEWLINEBYTES = NEWLINE.getBytes();

	/**
	 * Matches name={expr} pairs; the name part may contain spaces, which setXmlAttributes trims.
	 */
	private static Pattern pattern = Pattern
			.compile("([^={}]{1,})=\\{([^{}]{1,})\\}");

	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.format(out, data, context);
		return out.toByteArray();
	}

	public void format(OutputStream out, Object data, Map context)
			throws TransformException {
		try {

			byte[] result = null;

			if (this.elementFactory != null ? this.elementFactory.getDebug()
					: false) {
				log.debug("XmlSegment.format->" + (Map) data);
			}

			if (data == null) {
				if (this.option)
					return;
				else {
					// A required segment with no data still emits the element, with attributes
					// evaluated against null data.
					if (xmlHeadBytes != null) {
						out.write(xmlHeadBytes);
						out.write(NEWLINEBYTES);
					}
					if (format) {
						out.write(beginXml);
						if (attributes != null) {
							StringBuffer sb = new StringBuffer();
							Iterator it = attributes.entrySet().iterator();
							while (it.hasNext()) {
								// Each attribute is written as ' name="value"' with the value
								// XML-encoded, and the list ends with one extra space, so id={x}
								// with x=5 gives <item id="5" >. Attributes come out in HashMap
								// iteration order, not in the configured order.
								sb.append(' ');
								Map.Entry entry = (Map.Entry) it.next();
								sb.append((String) entry.getKey());
								sb.append("=\"");
								sb.append(XmlUtils.encode(this.expr.getValue(
										(String) entry.getValue(), context,
										data).toString()));
								sb.append('\"');
							}
							sb.append(' ');
							out.write(sb.toString().getBytes());
						}
						// In formatted mode the empty element spans two lines: opening tag, CRLF,
						// closing tag, CRLF.
						out.write('>');
						out.write(NEWLINEBYTES);
						out.write(endXml);
						out.write(NEWLINEBYTES);
					} else {
						out.write(beginXml);
						if (attributes != null) {
							StringBuffer sb = new StringBuffer();
							Iterator it = attributes.entrySet().iterator();
							while (it.hasNext()) {
								sb.append(' ');
								Map.Entry entry = (Map.Entry) it.next();
								sb.append((String) entry.getKey());
								sb.append("=\"");
								sb.append(XmlUtils.encode(this.expr.getValue(
										(String) entry.getValue(), context,
										data).toString()));
								sb.append('\"');
							}
							sb.append(' ');
							out.write(sb.toString().getBytes());
						}
						out.write('>');
						out.write(endXml);
					}
				}
			} else {
				if (xmlHeadBytes != null) {
					out.write(xmlHeadBytes);
					out.write(NEWLINEBYTES);
				}
				out.write(beginXml);
				if (attributes != null) {
					StringBuffer sb = new StringBuffer();
					Iterator it = attributes.entrySet().iterator();
					while (it.hasNext()) {
						sb.append(' ');
						Map.Entry entry = (Map.Entry) it.next();
						sb.append((String) entry.getKey());
						sb.append("=\"");
						sb.append(XmlUtils.encode(this.expr.getValue((String) entry.getValue(),
								context, data).toString()));
						sb.append('\"');
					}
					sb.append(' ');
					out.write(sb.toString().getBytes());
				}
				out.write('>');
				if (format) {
					out.write(NEWLINEBYTES);
				}
				// With skipBody set, the tags and attributes are written but no children.
				if (!skipBody) {
					for (int i = 0; i < this.elements.size(); i++) {
						Element element = (Element) this.elements.get(i);
						// Stream formatters write straight to out; the other element kinds return
						// byte arrays that are copied in.
						if (element instanceof Format2Stream) {
							if (element instanceof Segment) {
								// A nested segment gets the sub-map stored under its name, or the
								// whole data map when there is none, so it can read its parent's
								// fields.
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
							// A non-stream transformer formats the value stored under its name,
							// and its bytes are written as they are.
							result = (byte[]) ((TransformerElement) element)
									.format(
											((Map) data)
													.get(element.getName()),
											(Map) data);

							out.write(result);
						} else if (element instanceof Include) {
							Include include = ((Include) element);
							String condition = include.getCondition();
							// An include with a condition is skipped unless the OGNL condition,
							// evaluated with data as both context and root, yields true.
							if (condition != null) {
								Expr expr = new OgnlExpr();
								Boolean b = (Boolean) expr.getValue(condition,
										(Map) data, (Map) data);
								if (!b) {
									continue;
								}
							}
							// The included transformer is looked up by includePrefix and data on
							// every call. It formats the value under the include's name, or the
							// whole data, with the caller's context.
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
			// naming this segment.
			throw new TransformException(this.getClass().getName()
					+ ".format error: " + this.getName(), e);
		}
	}

	public Object parse(Object in, Map context) throws TransformException {
		throw new TransformException(this.getClass().getName()
				+ ".parse unsupported method" + this.getName());
	}

	public void setOption(boolean b) {
		option = b;
	}

	public String getTagName() {
		if (tagName != null)
			return tagName;
		else
			return this.getName();
	}

	/**
	 * Rebuilds the tag bytes; because setName leaves them alone once tagName is set, an explicit
	 * tag name wins whatever order the setters run in.
	 */
	public void setTagName(String tagName) {
		this.tagName = tagName;
		this.beginXml = new StringBuffer().append('<').append(tagName)
				.toString().getBytes();
		this.endXml = new StringBuffer().append("</").append(tagName).append(
				'>').toString().getBytes();
	}

	/**
	 * Builds the tag bytes from the element name only while no explicit tag name has been set.
	 */
	public void setName(String name) {
		super.setName(name);
		if (tagName == null) {
			this.beginXml = new StringBuffer().append('<').append(name)
					.toString().getBytes();
			this.endXml = new StringBuffer().append("</").append(name).append(
					'>').toString().getBytes();
		}
	}

	public boolean isFormat() {
		return format;
	}

	public void setFormat(boolean format) {
		this.format = format;
	}

	public String getXmlHead() {
		return xmlHead;
	}

	public void setXmlHead(String xmlHead) {
		this.xmlHead = xmlHead;
		xmlHeadBytes = xmlHead.getBytes();
	}

	/**
	 * Replaces any earlier attributes; for example "id={trsId} type ={t}" yields id->trsId and
	 * type->t. Text that is not in name={expr} form is ignored.
	 */
	public void setXmlAttributes(String string) {
		Pattern pattern = XmlSegment.pattern;
		Matcher m1 = pattern.matcher(string);
		this.attributes = new HashMap();
		while (m1.find()) {
			this.attributes.put(m1.group(1).trim(), m1.group(2).trim());
		}
		expr = new OgnlExpr();
	}

	public void setSkipBody(boolean b) {
		skipBody = b;
	}

	public void setIncludePrefix(String includePrefix) {
		this.includePrefix = includePrefix;
	}

}
