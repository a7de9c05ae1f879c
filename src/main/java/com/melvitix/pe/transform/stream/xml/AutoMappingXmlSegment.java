/*
 * Writes a map as XML: an optional header line, an opening tag whose attributes come from
 * expressions, one child element per map entry, then the closing tag. Entries come from the
 * configured field list or, without one, from the map's own keys. Each entry is either written
 * directly as <key>text</key> or handed to an element taken from a mapping node, found by key, by
 * value class name or by "default". setName and setTagName rebuild the tag bytes and
 * setXmlAttributes builds the attribute expressions, while the other setters only store flags that
 * format reads. Parsing is not supported.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.transform.stream.Segment;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.util.config.Include;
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
 * At the same time,it can filter entry by mapping,An item adopts the
 * specified parsing or default parse
 * 
 * 
 */
public class AutoMappingXmlSegment extends Segment {
	/**
	 * Bytes of the header line written before the opening tag; null unless setXmlHead was called.
	 */
	private byte[] xmlHeadBytes;

	private String tagName;
	private byte[] endXml;
	/**
	 * Opening tag without its closing '>', e.g. "<order", so attribute text can be appended before
	 * '>' is written.
	 */
	private byte[] beginXml;
	/**
	 * Attribute name mapped to expression text, filled only by setXmlAttributes; being a HashMap,
	 * its attributes are written in no fixed order.
	 */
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
	 * Matches name={expression} pairs; "id={order.id} kind={'A'}" yields id -> order.id and kind
	 * -> 'A' once both groups are trimmed.
	 */
	private static Pattern pattern = Pattern.compile("([^={}]{1,})=\\{([^{}]{1,})\\}");;
	private String mapping;
	private String encoding;
	/**
	 * Fixed key order from setFieldsList; a key missing from the data map is written with a null
	 * value.
	 */
	private List fieldsList;
	/**
	 * When true, the header and the outer tag are left out and only the entries are written.
	 */
	private boolean skipTag = false;

	public AutoMappingXmlSegment() {
		
	}

	/**
	 * Buffers the streamed output in memory and returns it as one byte array.
	 */
	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, data, context);
		return out.toByteArray();
	}

	public void format(OutputStream out, Object data, Map context)
			throws TransformException {
		try {
			// Null data gives an empty element only when option is false and skipTag is false;
			// attribute expressions are then evaluated with null data.
			if (data == null) {
				if (option) {
					return;
				}
				if (skipTag) {//no tag
					return;
				}
				if (xmlHeadBytes != null) {
					out.write(xmlHeadBytes);
					out.write(NEWLINEBYTES);
				}
				// With format on, the empty element spans two lines, "<tag attrs >\r\n</tag>\r\n";
				// otherwise it is "<tag attrs ></tag>" with no newline.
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

					// The body requires a Map; any other data type fails this cast and is reported
					// as a TransformException.
					Map dataMap = (Map) data;

					MapNode mappingNode = null;
					if (mapping != null) {
						// The mapping node is fetched by name through the inherited element
						// factory on each call.
						mappingNode = (MapNode) elementFactory
								.getElement(mapping);
					}

					Iterator it = (this.fieldsList != null ? this.fieldsList
							.iterator() : dataMap.keySet().iterator());
					while (it.hasNext()) {
						String key = (String) it.next();
						Object value = dataMap.get(key);
						StringBuffer endTagSb = null;
						if (mappingNode != null) {
							// Lookup order is the child named like the key, then the child named
							// after the value's class (or "default" for a null value), then
							// "default"; if none exists a PeRuntimeException is raised.
							Element element = (Element) mappingNode
									.getChild(key);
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
								// Only elements found by class name or by "default" get a wrapping
								// <key>...</key>; a child found by key writes its own tags.
								StringBuffer itemSb = new StringBuffer("<");
								itemSb.append(key).append(">");
								out.write(itemSb.toString().getBytes(encoding));
								endTagSb = new StringBuffer();
								endTagSb.append("</").append(key).append(">");
							}

							if (element instanceof Format2Stream) {
								// A Segment receives the whole data map when the entry value is
								// null, while other stream formatters receive the null value; in
								// both cases the data map, not the caller's context, is passed as
								// context.
								if (element instanceof Segment) {
									if (value == null) {
										((Format2Stream) element).format(out,
												data, (Map) data);
									} else {
										((Format2Stream) element).format(out,
												value, (Map) data);
									}
								} else {
									((Format2Stream) element).format(out, value,
											(Map) data);
								}
							} else if (element instanceof TransformerElement) {
								// A null result writes nothing between the tags.
								byte[] result = (byte[]) ((TransformerElement) element)
										.format(value, (Map) data);
								if (result != null) {
									out.write(result);
								}
							} else if (element instanceof Include) {
								// The include's "fseg" element is formatted with the caller's
								// context, and with the whole data map when the value is null.
								Transformer include = (Transformer) ((Include) element)
										.getElement("fseg", (Map) data);
								Object includedData = value;
								if (value == null) {
									includedData = data;
								}
								byte[] result = (byte[]) include.format(
										includedData, context);
								out.write(result);
							}

							if (endTagSb != null) {
								out
										.write(endTagSb.toString().getBytes(
												encoding));
							}
							if (format) {
								out.write(NEWLINEBYTES);
							}
						} else {
							// Without a mapping, key qty with value 3 gives "<qty>3</qty>"; only
							// the value is XML-encoded, and a null value leaves the element empty.
							StringBuffer itemSb = new StringBuffer("<");
							itemSb.append(key).append(">");
							itemSb.append(value != null ? XmlUtils.encode(value.toString()) : "");
							itemSb.append("</").append(key).append(">");

							out.write(itemSb.toString().getBytes(encoding));
							if (format) {
								out.write(NEWLINEBYTES);
							}
						}

					}
				}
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
		// Tag "order" gives beginXml "<order" and endXml "</order>".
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

}
