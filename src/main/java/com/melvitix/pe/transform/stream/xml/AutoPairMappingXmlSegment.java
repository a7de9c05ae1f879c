/*
 * Writes a map as XML in which each entry becomes a pair element holding a name element and a
 * value element. The pairs sit inside an optional header and an outer tag with expression
 * attributes. The pair fragments are built from pairTagName, nameTagName and valueTagName on the
 * first format call and reused afterwards, so those setters must run before that call. Entries
 * come from the field list or the map's keys. With a mapping node, an entry is written by a child
 * element found by key, by value class name or by "default", and only the latter two get the pair
 * wrapping. Parsing is not supported.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.transform.stream.Segment;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.util.config.MapNode;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * This class supports save some baby:Object under the same parent node
 * 
 */
public class AutoPairMappingXmlSegment extends Segment {
	private byte[] xmlHeadBytes;

	private String tagName;
	private byte[] endXml;
	private byte[] beginXml;
	private String pairTagName;
	private String nameTagName;
	private String valueTagName;
	/**
	 * Opens the pair and the name element, e.g. "<entry>\r\n<k>"; with the next two fields it
	 * surrounds each key and value.
	 */
	private byte[] firstPartXml;
	/**
	 * Closes the name element and opens the value element, e.g. "</k>\r\n<v>".
	 */
	private byte[] secondPartXml;
	/**
	 * Closes the value element and then the pair, each followed by CRLF.
	 */
	private byte[] thirdPartXml;
	private Map attributes;
	private Expr expr;
	/**
	 * While true (the default), a null data object produces no output at all.
	 */
	private boolean option = true;
	private String xmlHead;
	private boolean format = false;
	private boolean skipBody = false;
	private static final String NEWLINE = "\r\n";
	private static final byte[] NEWLINEBYTES = NEWLINE.getBytes();
	/**
	 * Matches name={expression} pairs; "id={order.id}" yields id -> order.id once trimmed.
	 */
	private static Pattern pattern = Pattern
			.compile("([^={}]{1,})=\\{([^{}]{1,})\\}");;
	private String mapping;
	private String encoding;
	/**
	 * Fixed key order from setFieldsList; a key missing from the data map yields a null value.
	 */
	private List fieldsList;
	private boolean skipTag = false;

	public AutoPairMappingXmlSegment() {
	}

	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, data, context);
		return out.toByteArray();
	}

	public void format(OutputStream out, Object data, Map context)
			throws TransformException {
		try {
			// Built once, lazily; changing the three tag names after the first call has no effect
			// on this instance's output.
			if (firstPartXml == null) {
				this.firstPartXml = (new StringBuffer().append('<').append(
						pairTagName).append(">\r\n").append('<').append(
						nameTagName).append(">")).toString().getBytes();
				this.secondPartXml = (new StringBuffer().append("</").append(
						nameTagName).append(">\r\n").append('<').append(
						valueTagName).append(">")).toString().getBytes();
				this.thirdPartXml = (new StringBuffer().append("</").append(
						valueTagName).append(">\r\n").append("</").append(
						pairTagName).append(">\r\n")).toString().getBytes();
			}
			// Null data gives an empty outer element only when option and skipTag are both false.
			if (data == null) {
				if (option) {
					return;
				}
				if (skipTag) {// no tag
					return;
				}
				if (xmlHeadBytes != null) {
					out.write(xmlHeadBytes);
					out.write(NEWLINEBYTES);
				}
				// With format on, the output is "<tag attrs >\r\n</tag>\r\n"; otherwise it is
				// "<tag attrs ></tag>" with no newline.
				if (format) {
					out.write(beginXml);
					if (attributes != null) {
						// Each attribute is written as a space, then name="value", with the
						// expression result XML-encoded; one extra space precedes '>'.
						StringBuffer sb = new StringBuffer();
						for (Iterator it = attributes.entrySet().iterator(); it
								.hasNext();) {
							sb.append(' ');
							Map.Entry entry = (Map.Entry) it.next();
							sb.append((String) entry.getKey());
							sb.append("=\"");
							sb.append(XmlUtils.encode(expr.getValue((String) entry.getValue(),
									context, data).toString()));
							sb.append('"');
						}
						sb.append(' ');
						out.write(sb.toString().getBytes());
					}
					out.write('>');
					out.write(NEWLINEBYTES);

					out.write(endXml);
					out.write(NEWLINEBYTES);
				} else {
					out.write(beginXml);
					if (attributes != null) {
						StringBuffer sb = new StringBuffer();
						for (Iterator it = attributes.entrySet().iterator(); it
								.hasNext();) {
							sb.append(' ');
							Map.Entry entry = (Map.Entry) it.next();
							sb.append((String) entry.getKey());
							sb.append("=\"");
							sb.append(XmlUtils.encode(expr.getValue((String) entry.getValue(),
									context, data).toString()));
							sb.append('"');
						}
						sb.append(' ');
						out.write(sb.toString().getBytes());
					}
					out.write('>');
					out.write(endXml);
				}
			} else {
				if (!skipTag) {
					if (xmlHeadBytes != null) {
						out.write(xmlHeadBytes);
						out.write(NEWLINEBYTES);
					}
					out.write(beginXml);
					if (attributes != null) {
						StringBuffer sb = new StringBuffer();
						for (Iterator it = attributes.entrySet().iterator(); it
								.hasNext();) {
							sb.append(' ');
							Map.Entry entry = (Map.Entry) it.next();
							sb.append((String) entry.getKey());
							sb.append("=\"");
							sb.append(XmlUtils.encode(expr.getValue((String) entry.getValue(),
									context, data).toString()));
							sb.append('"');
						}
						sb.append(' ');
						out.write(sb.toString().getBytes());
					}
					out.write('>');
					if (format) {
						out.write(NEWLINEBYTES);
					}
				}

				if (!skipBody) {

					// The body requires a Map; other data types fail here and surface as a
					// TransformException.
					Map dataMap = (Map) data;

					MapNode mappingNode = null;
					if (mapping != null) {
						mappingNode = (MapNode) elementFactory
								.getElement(mapping);
					}

					Iterator it = (this.fieldsList != null ? this.fieldsList
							.iterator() : dataMap.keySet().iterator());
					while (it.hasNext()) {
						// Keys are converted with toString, so non-String keys still work for
						// lookup and output.
						Object key = it.next();
						Object value = dataMap.get(key);
						StringBuffer endTagSb = null;
						if (mappingNode != null) {
							// Lookup order is the child named like the key, then the value's class
							// name (or "default" for null), then "default"; if none exists a
							// PeRuntimeException is raised.
							Element element = (Element) mappingNode
									.getChild(key.toString());
							if (element == null) {
								element = (Element) mappingNode
										.getChild(value != null ? value
												.getClass().getName()
												: "default");
								if (element == null) {
									element = (Element) mappingNode
											.getChild("default");
									if (element == null) {
										throw new PeRuntimeException(
												"pls_define_default_in_mapping_node");
									}
								}
								// The opening pair fragments, and below the closing ones, are written
								// only when the element was found by class name or by "default".
								out.write(this.firstPartXml);
								out.write(key.toString().getBytes(encoding));
								out.write(this.secondPartXml);
							}

							// Every stream formatter gets the entry value, even when it is null,
							// with the data map as context.
							if (element instanceof Format2Stream) {
								((Format2Stream) element).format(out, value,
										(Map) data);
							} else if (element instanceof TransformerElement) {
								// The transformer's byte result is written unchanged.
								byte[] result = (byte[]) ((TransformerElement) element)
										.format(value, (Map) data);
								out.write(result);
							}

							// The lookup by key is repeated so that the closing fragment is
							// written exactly when the opening fragments were.
							if (mappingNode.getChild(key.toString()) == null) {
								out.write(this.thirdPartXml);
							}
							if (format) {
								out.write(NEWLINEBYTES);
							}
						} else {
							// With pair "entry", name "k", value "v", key qty and value 3, this
							// writes "<entry>\r\n<k>qty</k>\r\n<v>3</v>\r\n</entry>\r\n"; the key
							// is not encoded, and a null value leaves <v></v> empty.
							out.write(this.firstPartXml);
							out.write(key.toString().getBytes(encoding));
							out.write(this.secondPartXml);
							if (value != null) {
								out.write(XmlUtils.encode(value.toString())
										.getBytes(encoding));
							}
							out.write(this.thirdPartXml);
							if (format) {
								out.write(NEWLINEBYTES);
							}
						}

					}
				}
				// Closes the outer tag unless skipTag hides it.
				if (!skipTag) {
					out.write(endXml);
					if (format) {
						out.write(NEWLINEBYTES);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including I/O and cast errors, is wrapped together with the class and
			// segment name.
			throw new TransformException(getClass().getName() + ".format error: "
					+ getName(), e);
		}

	}

	/**
	 * Only formatting is implemented, so every parse call fails.
	 */
	public Object parse(Object input, Map context) throws TransformException {
		throw new TransformException(getClass().getName()
				+ ".parse unsupported method" + getName());
	}

	public void setOption(boolean option) {
		this.option = option;
	}

	/**
	 * Falls back to the segment name when no explicit tag name was set.
	 */
	public String getTagName() {
		if (tagName != null) {
			return tagName;
		}
		return getName();
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
		// Tag "list" gives beginXml "<list" and endXml "</list>".
		this.beginXml = (new StringBuffer().append('<').append(tagName))
				.toString().getBytes();
		this.endXml = (new StringBuffer().append("</").append(tagName)
				.append('>')).toString().getBytes();
	}

	public void setName(String name) {
		super.setName(name);
		// An explicit tag name wins whatever order the two setters run in.
		if (this.tagName == null) {
			this.beginXml = (new StringBuffer().append('<').append(name))
					.toString().getBytes();
			this.endXml = (new StringBuffer().append("</").append(name)
					.append('>')).toString().getBytes();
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
		// Converted with the platform default charset, while entries use the configured encoding.
		this.xmlHeadBytes = xmlHead.getBytes();
	}

	public void setXmlAttributes(String string) {
		Matcher matcher = pattern.matcher(string);
		attributes = new HashMap();
		while (matcher.find()) {
			attributes.put(matcher.group(1).trim(), matcher.group(2).trim());
		}
		// Attribute values are later evaluated through OgnlExpr with the call's context and data.
		this.expr = new OgnlExpr();
	}

	public void setSkipBody(boolean skipBody) {
		this.skipBody = skipBody;
	}

	public void setMapping(String mapping) {
		this.mapping = mapping;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setFieldsList(String fieldsList) {
		// Items are split on commas and not trimmed, so "a, b" yields the keys "a" and " b".
		String[] tmpList = fieldsList.split(",");
		this.fieldsList = Arrays.asList(tmpList);
	}

	public void setSkipTag(boolean skipTag) {
		this.skipTag = skipTag;
	}

	/**
	 * Read only when the pair fragments are first built.
	 */
	public void setNameTagName(String nameTagName) {
		this.nameTagName = nameTagName;
	}

	public void setPairTagName(String pairTagName) {
		this.pairTagName = pairTagName;
	}

	public void setValueTagName(String valueTagName) {
		this.valueTagName = valueTagName;
	}
}
