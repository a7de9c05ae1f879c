/*
 * Writes one XML element to a byte stream. The output is an optional XML declaration, an opening
 * tag with attributes, the children's output and the closing tag; attribute values are expressions
 * evaluated against the data and context. The tag bytes are built on the first format call from
 * the tag name and a namespace prefix. That prefix is either set directly or inherited from the
 * nearest XmlNamespace ancestor, and the bytes are cached unless the prefix is a "${...}"
 * expression. With non-null data, each child is formatted in order against the data map entry
 * named after it; null data yields an empty element or nothing.
 */
package com.melvitix.pe.transform.stream.xsd;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.transform.stream.Segment;
import com.melvitix.pe.transform.stream.xml.XmlUtils;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.util.config.Include;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlSegment extends Segment implements XmlNamespace {
	/**
	 * Set only once the tag bytes are fixed; with a "$" namespace it stays false, so the tag bytes
	 * and the declaration bytes are rebuilt on every call.
	 */
	private boolean initFlag = false;
	private String encoding = "UTF-8";
	/**
	 * Stays null unless xmlHead was true at initialisation; the format paths write a declaration
	 * only when it is non-null.
	 */
	private byte[] xmlHeadBytes;
	private String tagNS;
	private String tagName;
	private byte[] endXml;
	private String includePrefix = "fseg";
	private byte[] beginXml;
	/**
	 * Attribute name to expression, filled by setXmlAttributes; a HashMap, so attribute order in
	 * the output is not fixed.
	 */
	private Map attributes;
	private Expr expr = new OgnlExpr();
	private String xmlAttributesExpr;
	/**
	 * True by default, so null data writes nothing at all.
	 */
	private boolean option = true;
	private boolean xmlHead = false;
	private boolean format = false;
	private boolean skipBody = false;
	private static final String NEWLINE = "\r\n";
	private static final byte[] NEWLINEBYTES = NEWLINE.getBytes();

	/**
	 * Collects the streamed output into a byte array, the form the include branch below casts
	 * results to.
	 */
	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, data, context);
		return out.toByteArray();
	}

	public void format(OutputStream out, Object data, Map context) throws TransformException {
		// Local copies let the "$" namespace case use per-call tag bytes without storing them in
		// the shared fields.
		byte[] beginXml = this.beginXml;
		byte[] endXml = this.endXml;
		if (!this.initFlag) {
			try {
				if (this.xmlHead) {
					this.xmlHeadBytes = ("<?xml version=\"1.0\" encoding=\"" + this.encoding + "\"?>")
							.getBytes(this.encoding);
				}
				// A missing tag name is filled from getName() once and kept from then on.
				if (this.tagName == null) {
					this.tagName = getName();
				}
				// beginXml holds only "<tag" or "<ns:tag" without the closing '>', so attributes
				// can be appended before it.
				String tagNamespace = getTagNS();
				if ((tagNamespace == null) || (tagNamespace.length() == 0)) {
					beginXml = new StringBuffer().append('<').append(this.tagName).toString()
							.getBytes(this.encoding);
					endXml = new StringBuffer().append("</").append(this.tagName).append('>').toString()
							.getBytes(this.encoding);
				} else if (tagNamespace.charAt(0) == '$') {
					// A "$" namespace is read as "${expr}": the first two and last characters are
					// dropped, so "${ns}" evaluates "ns". It is evaluated on every call, against
					// that call's data and context.
					String tagExpr = tagNamespace.substring(2, tagNamespace.length() - 1);
					String dynamicTagNamespace = this.expr.getValue(tagExpr, context, data).toString();
					beginXml = new StringBuffer().append('<').append(dynamicTagNamespace).append(':')
							.append(this.tagName).toString().getBytes(this.encoding);
					endXml = new StringBuffer().append("</").append(dynamicTagNamespace).append(':')
							.append(this.tagName).append('>').toString().getBytes(this.encoding);
				} else {
					beginXml = new StringBuffer().append('<').append(tagNamespace).append(':').append(this.tagName)
							.toString().getBytes(this.encoding);
					endXml = new StringBuffer().append("</").append(tagNamespace).append(':').append(this.tagName)
							.append('>').toString().getBytes(this.encoding);
				}
				// Only a fixed namespace (absent, empty or literal) is cached; the expression form
				// depends on each call's data.
				if ((tagNamespace == null) || (tagNamespace.length() == 0) || (tagNamespace.charAt(0) != '$')) {
					this.beginXml = beginXml;
					this.endXml = endXml;
					this.initFlag = true;
				}
			} catch (UnsupportedEncodingException e) {
				throw new TransformException("pe.transformer.format_init_error", e);
			}
		}
		try {
			if (data == null) {
				if (this.option) {
					return;
				}
				// From here data is null and option is false: an element with attributes but no
				// body is still written.
				if (this.xmlHeadBytes != null) {
					out.write(this.xmlHeadBytes);
					out.write(NEWLINEBYTES);
				}
				// Format mode writes the open tag and close tag on separate CRLF-ended lines;
				// otherwise the result is "<tag ...></tag>" with no line break.
				if (this.format) {
					out.write(beginXml);
					if (this.attributes != null) {
						// Each attribute becomes ` name="value"`, where the expression's result is
						// passed through XmlUtils.encode; one extra space closes the list.
						StringBuffer sb = new StringBuffer();
						Iterator it = this.attributes.entrySet().iterator();
						while (it.hasNext()) {
							sb.append(' ');
							Map.Entry entry = (Map.Entry) it.next();
							sb.append((String) entry.getKey());
							sb.append("=\"");
							sb.append(XmlUtils.encode(this.expr.getValue((String) entry.getValue(), context, data).toString()));
							sb.append('"');
						}

						sb.append(' ');

						out.write(sb.toString().getBytes(this.encoding));
					}
					if (this.xmlAttributesExpr != null) {
						String tmpStr = this.expr.getValue(this.xmlAttributesExpr, context, data).toString();
						// The expression result is written raw between two spaces (byte 32); the
						// 62 written below is '>'.
						out.write(32);
						out.write(tmpStr.getBytes(this.encoding));
						out.write(32);
					}
					out.write(62);
					out.write(NEWLINEBYTES);

					out.write(endXml);
					out.write(NEWLINEBYTES);
					return;
				}
				out.write(beginXml);
				if (this.attributes != null) {
					StringBuffer sb = new StringBuffer();
					Iterator it = this.attributes.entrySet().iterator();
					while (it.hasNext()) {
						sb.append(' ');
						Map.Entry entry = (Map.Entry) it.next();
						sb.append((String) entry.getKey());
						sb.append("=\"");
						sb.append(XmlUtils.encode(this.expr.getValue((String) entry.getValue(), context, data).toString()));
						sb.append('"');
					}

					sb.append(' ');

					out.write(sb.toString().getBytes(this.encoding));
				}
				if (this.xmlAttributesExpr != null) {
					String tmpStr = this.expr.getValue(this.xmlAttributesExpr, context, data).toString();
					out.write(32);
					out.write(tmpStr.getBytes(this.encoding));
					out.write(32);
				}
				out.write(62);

				out.write(endXml);
				return;
			}
			// Non-null data: declaration, open tag, attributes, '>', then the body unless skipBody
			// is set.
			if (this.xmlHeadBytes != null) {
				out.write(this.xmlHeadBytes);
				out.write(NEWLINEBYTES);
			}
			out.write(beginXml);
			if (this.attributes != null) {
				StringBuffer sb = new StringBuffer();
				Iterator it = this.attributes.entrySet().iterator();
				while (it.hasNext()) {
					sb.append(' ');
					Map.Entry entry = (Map.Entry) it.next();
					sb.append((String) entry.getKey());
					sb.append("=\"");
					sb.append(XmlUtils.encode(this.expr.getValue((String) entry.getValue(), context, data).toString()));
					sb.append('"');
				}

				sb.append(' ');

				out.write(sb.toString().getBytes(this.encoding));
			}
			if (this.xmlAttributesExpr != null) {
				String tmpStr = this.expr.getValue(this.xmlAttributesExpr, context, data).toString();
				out.write(32);
				out.write(tmpStr.getBytes(this.encoding));
				out.write(32);
			}
			out.write(62);
			if (this.format) {
				out.write(NEWLINEBYTES);
			}
			// Non-empty elements require data to be a Map, because each child's value is looked up
			// by the child's name and the map is passed on as the context.
			if (!this.skipBody)
				for (int i = 0; i < this.elements.size(); i++) {
					Element element = (Element) this.elements.get(i);
					if ((element instanceof Format2Stream)) {
						if ((element instanceof Segment)) {
							// A child segment gets the sub-value under its own name, or the whole
							// data map when that entry is absent.
							Object includedData = ((Map) data).get(element.getName());
							if (includedData == null) {
								((Format2Stream) element).format(out, data, (Map) data);
							} else {
								((Format2Stream) element).format(out, includedData, (Map) data);
							}
						} else {
							((Format2Stream) element).format(out, ((Map) data).get(element.getName()), (Map) data);
						}
					} else if ((element instanceof TransformerElement)) {
						// Such an element must return a byte array from format, or the cast fails
						// and is wrapped below.
						byte[] result = (byte[]) ((TransformerElement) element).format(((Map) data).get(element.getName()),
								(Map) data);
						out.write(result);
					} else if ((element instanceof Include)) {
						// The include is resolved through includePrefix; if it has no namespace of
						// its own, it inherits this segment's namespace.
						Transformer include = (Transformer) ((Include) element).getElement(this.includePrefix,
								(Map) data);
						if (((include instanceof XmlNamespace)) && (((XmlNamespace) include).getTagNS() == null)) {
							((XmlNamespace) include).setTagNS(getTagNS());
						}
						Object includedData = ((Map) data).get(element.getName());
						if (includedData == null) {
							includedData = data;
						}
						// Unlike the other children, the include receives the caller's context,
						// not the data map.
						byte[] result = (byte[]) include.format(includedData, context);
						out.write(result);
					}
				}
			out.write(endXml);
			if (this.format)
				out.write(NEWLINEBYTES);
		} catch (Exception e) {
			// Any failure, including a TransformException thrown by a child, is wrapped with this
			// segment's name.
			throw new TransformException(getClass().getName() + ".format error: " + getName(), e);
		}
	}

	public Object parse(Object in, Map context) throws TransformException {
		throw new TransformException(getClass().getName() + ".parse unsupported method" + getName());
	}

	public void setOption(boolean b) {
		this.option = b;
	}

	public String getTagName() {
		if (this.tagName != null)
			return this.tagName;
		return getName();
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public void setName(String name) {
		super.setName(name);
	}

	public boolean isFormat() {
		return this.format;
	}

	public void setFormat(boolean format) {
		this.format = format;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Matches name={expr} pairs; in "id={code} type={kind}" it finds " type" and "kind", which
	 * setXmlAttributes trims to "type" and "kind".
	 */
	private static Pattern pattern = Pattern.compile("([^={}]{1,})=\\{([^{}]{1,})\\}");

	/**
	 * Replaces any earlier attribute map; text outside the pairs is ignored, and a repeated name
	 * keeps its last expression.
	 */
	public void setXmlAttributes(String xmlAttributes) {
		Matcher matcher = pattern.matcher(xmlAttributes);
		this.attributes = new HashMap();
		while (matcher.find()) {
			String key = matcher.group(1).trim();
			String value = matcher.group(2).trim();
			this.attributes.put(key, value);
		}
	}

	public void setSkipBody(boolean b) {
		this.skipBody = b;
	}

	public void setIncludePrefix(String includePrefix) {
		this.includePrefix = includePrefix;
	}

	public void setTagNS(String tagNS) {
		this.tagNS = tagNS;
	}

	/**
	 * An explicit value wins; otherwise the first XmlNamespace ancestor's value is copied into
	 * this.tagNS. A null from that ancestor is stored too, so the walk repeats on the next call.
	 */
	public String getTagNS() {
		if (this.tagNS != null)
			return this.tagNS;
		for (Element parent = getParent(); parent != null; parent = parent.getParent()) {
			if ((parent instanceof XmlNamespace)) {
				this.tagNS = ((XmlNamespace) parent).getTagNS();
				return this.tagNS;
			}
		}
		return null;
	}

	public void setXmlAttributesExpr(String xmlAttributesExpr) {
		this.xmlAttributesExpr = xmlAttributesExpr;
	}

	public void setXmlHead(boolean xmlHead) {
		this.xmlHead = xmlHead;
	}
}
