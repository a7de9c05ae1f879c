/*
 * Writes a Map of values as an XML element whose body is produced by its child elements in order.
 * An optional header line, such as an XML declaration, comes before the element; attributes are
 * evaluated from expressions as in XmlObject, and formatOutput adds CRLF line breaks. Each child
 * receives either its own entry from the map or, for nested segments and includes with no entry,
 * the whole map. A null value yields nothing when option is set and otherwise an empty element.
 * Parsing always throws.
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

/**
 * 以xml元素处理逻辑块儿的输出。
 * 
 * <pre>
 * 
 *  
 *   对于子逻辑块儿与传递给它的值有如下关系
 *   1.如果在map中根据子逻辑块儿的name找到了值，则将该值传递给子逻辑块儿
 *   2.否则将整个map传递给子逻辑块儿
 *  
 * </pre>
 * 
 */
public class XmlSegment extends Segment {

	/** 分别描述了元素的开始与结束标签的字节 */
	private byte[] openBytes;

	private byte[] closeBytes;

	private String tagName;

	private String xmlHead;

	private byte[] headBytes;

	/**
	 * When true, a null value writes nothing, header included.
	 */
	private boolean option;

	/**
	 * Adds a CRLF after the opening tag and after the closing tag.
	 */
	private boolean formatOutput;

	/**
	 * When true, children are not written, leaving only the tags and attributes.
	 */
	private boolean skipBody;

	private static final String NEWLINE = "\r\n";

	private static final byte[] NEWLINE_BYTES = NEWLINE.getBytes();

	/** 以下为实现输出xml元素属性所需要的变量 */
	private Map attributes;

	private Expr attributeExpr;
	
	private static Pattern ATTRIBUTE_PATTERN =Pattern.compile("([^={}]{1,})=\\{([^{}]{1,})\\}");
	
	/**
	 * Passed to Include.getElement when an include child is resolved.
	 */
	private String includePrefix = "fseg";


	/**
	 * Construct a XmlSegment. 默认为option，值为空时不输出；设置option为false时，即使为空也产生空的xml元素。
	 */
	public XmlSegment() {
		option = true;
		formatOutput = false;
		skipBody = false;
	}

	public Object format(Object value, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.format(out, value, context);
		return out.toByteArray();

	}

	public void format(OutputStream out, Object value, Map context)
			throws TransformException {
		try {
			// The debug print casts the value to Map, so in debug mode a non-Map value fails here.
			if (this.elementFactory != null && elementFactory.getDebug()) {
				System.out.println("XmlSegment.format->" + (Map) value);
			}

			if (value == null) {
				if (option)
					return;
				else {
					// The header is written for an empty element as well.
					if (headBytes != null) {
						out.write(headBytes);
						out.write(NEWLINE_BYTES);
					}
					// With tag "body", formatOutput and no attributes, this gives
					// <body>CRLF</body>CRLF; without formatOutput it is <body></body>.
					if (formatOutput) {
						out.write(openBytes);

						if (attributes != null) {// 有属性的情况
							StringBuffer sb = new StringBuffer();
							for (Iterator it = attributes.entrySet().iterator(); it
									.hasNext();) {
								sb.append(' ');
								Map.Entry entry = (Map.Entry) it.next();
								sb.append((String) entry.getKey());
								sb.append("=\"");
								sb.append(escapeXml(this.attributeExpr
										.getValue((String) entry.getValue(),
												context, value).toString()));
								sb.append('\"');
							}
							// A space is always left before '>', as in XmlObject.
							sb.append(' ');
							out.write(sb.toString().getBytes());
						}
						out.write('>');
						out.write(NEWLINE_BYTES);
						out.write(closeBytes);
						out.write(NEWLINE_BYTES);
					} else {
						out.write(openBytes);

						if (attributes != null) {// 有属性的情况
							StringBuffer sb = new StringBuffer();
							for (Iterator it = attributes.entrySet().iterator(); it
									.hasNext();) {
								sb.append(' ');
								Map.Entry entry = (Map.Entry) it.next();
								sb.append((String) entry.getKey());
								sb.append("=\"");
								sb.append(escapeXml(this.attributeExpr
										.getValue((String) entry.getValue(),
												context, value).toString()));
								sb.append('\"');
							}
							sb.append(' ');
							out.write(sb.toString().getBytes());

						}
						out.write('>');
						out.write(closeBytes);
					}

					return;
				}
			}
			// The header is repeated on every call, so a segment used more than once writes it
			// each time.
			if (headBytes != null) {
				out.write(headBytes);
				out.write(NEWLINE_BYTES);
			}

			out.write(openBytes);

			if (attributes != null) {// 有属性的情况
				StringBuffer sb = new StringBuffer();
				for (Iterator it = attributes.entrySet().iterator(); it
						.hasNext();) {
					sb.append(' ');
					Map.Entry entry = (Map.Entry) it.next();
					sb.append((String) entry.getKey());
					sb.append("=\"");
					sb.append(escapeXml(this.attributeExpr.getValue(
							(String) entry.getValue(), context, value)
							.toString()));
					sb.append('\"');
				}
				sb.append(' ');
				out.write(sb.toString().getBytes());

			}
			out.write('>');
			if (formatOutput) {
				out.write(NEWLINE_BYTES);
			}
			if (!skipBody) {
				// The body casts the value to Map, so a non-Map value fails here unless skipBody
				// is set. Children receive this map as their context, except includes, which
				// receive the caller's context.
				for (int i = 0; i < ab.size(); i++) {
					Element element = (Element) ab.get(i);
					if (element instanceof Format2Stream) {
						// Given {"head": {"id": "1"}, "amt": "5"}, a child segment "head" gets
						// {"id": "1"}, while a segment "tail" with no entry gets the whole map.
						if (element instanceof Segment) {// 如果自己在map中根据名称找到了相应的map，就使用该map做输出的参数
							Object childValue = ((Map) value).get(element
									.getName());
							if (childValue == null)
								((Format2Stream) element).format(out, value,
										(Map) value);
							else
								((Format2Stream) element).format(out,
										childValue, (Map) value);
						} else
							((Format2Stream) element).format(out,
									((Map) value).get(element.getName()),
									(Map) value);
					} else if (element instanceof TransformerElement) {

						// A non-streaming transformer must return a byte array from format.
						out.write((byte[]) ((TransformerElement) element)
								.format(((Map) value).get(element.getName()),
										(Map) value));
					} else if (element instanceof Include) {
						// The include is looked up with the prefix and the map; it gets its own
						// entry or, if there is none, the whole value.
						Transformer temp = (Transformer) ((Include) element)
								.getElement(includePrefix, ((Map) value));
						Object childValue = ((Map) value).get(element.getName());
						if (childValue == null)
							childValue = value;
						out.write((byte[]) temp.format(childValue, context));
					}
				}
			}
			out.write(closeBytes);
			if (formatOutput) {
				out.write(NEWLINE_BYTES);
			}

		} catch (Exception e) {
			throw new TransformException(this.getClass().getName()
					+ ".format error: " + this.getName(), e);
		}

	}

	public Object parse(Object value, Map context) throws TransformException {
		throw new TransformException(this.getClass().getName()
				+ ".parse unsupported method" + this.getName());

	}

	/**
	 * Set the value of option property.
	 * 
	 * @param option
	 *            The value to set.
	 */
	public void setOption(boolean option) {
		this.option = option;
	}

	/**
	 * Get the value of tag property.
	 * 
	 * @return Returns the tag.
	 */
	public String getTagName() {
		// Without a tag name the element name is the segment name, matching what setName writes
		// into the tag bytes.
		if (tagName != null)
			return tagName;

		return getName();
	}

	/**
	 * Set the value of tag property.
	 * 
	 * @param tagName
	 *            The value to set.
	 */
	public void setTagName(String tagName) {
		this.tagName = tagName;
		// Takes precedence over the name whatever the call order, because setName rebuilds the
		// bytes only while tagName is null.
		openBytes = new StringBuffer().append('<').append(tagName).toString()
				.getBytes();
		closeBytes = new StringBuffer().append("</").append(tagName).append(
				'>').toString().getBytes();
	}

	/**
	 * @see com.melvitix.pe.transform.stream.Segment#setName(java.lang.String)
	 */
	public void setName(String name) {
		super.setName(name);
		if (tagName == null) {
			openBytes = new StringBuffer().append('<').append(name).toString()
					.getBytes();
			closeBytes = new StringBuffer().append("</").append(name).append(
					'>').toString().getBytes();
		}
	}

	/**
	 * Get the value of format property.
	 * 
	 * @return Returns the format.
	 */
	public boolean isFormat() {
		return formatOutput;
	}

	/**
	 * Set the value of format property.
	 * 
	 * @param formatOutput
	 *            The value to set.
	 */
	public void setFormat(boolean formatOutput) {
		this.formatOutput = formatOutput;
	}

	/**
	 * Get the value of xmlHead.
	 * 
	 * @return Returns the xmlHead.
	 */
	public String getXmlHead() {
		return xmlHead;
	}

	/**
	 * Set the value of xmlHead.
	 * 
	 * @param xmlHead
	 *            The xmlHead to set.
	 */
	public void setXmlHead(String xmlHead) {
		this.xmlHead = xmlHead;
		// The header bytes use the platform default charset; a null header throws here.
		headBytes = xmlHead.getBytes();
	}

	/**
	 * 
	 * 
	 * <pre>
	 * 
	 *  
	 *   属性暂时不支持嵌套、最简单的格式为：
	 *   &quot;属性名1=\{EL表达式1\} 属性名2=\{EL表达式2\} 属性名3=\{EL表达式3\}&quot;
	 *  
	 * </pre>
	 * 
	 * @param attr
	 */
	public void setXmlAttributes(String attr) {
		Matcher matcher = ATTRIBUTE_PATTERN.matcher(attr);
		this.attributes = new HashMap();
		// Each name={expression} match becomes one trimmed entry, so "a={x} b={y}" gives a -> x
		// and b -> y. A repeated name keeps its last expression, and text that does not match is
		// ignored.
		while (matcher.find()) {
			attributes.put(matcher.group(1).trim(), matcher.group(2).trim());
		}
		this.attributeExpr = new OgnlExpr();
	}

	/**
	 * 通过设置为true，忽略输出子元素的内容。
	 * 
	 * @param b
	 */
	public void setSkipBody(boolean b) {
		this.skipBody = b;
	}
	
	/**
	 * @param includePrefix The includePrefix to set.
	 */
	public void setIncludePrefix(String includePrefix) {
		this.includePrefix = includePrefix;
	}

	/**
	 * Escapes the five XML special characters, so "a&b" becomes "a&amp;b". A null input throws.
	 */
	private static String escapeXml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

}
