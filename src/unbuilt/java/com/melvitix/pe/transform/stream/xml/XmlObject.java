/*
 * Writes one field value to a byte stream as a single XML element: an opening tag, optional
 * attributes whose values come from expressions evaluated against the context and value, the
 * escaped value or the default text, and a closing tag. The tag bytes are prepared by setTagName
 * or setName, and the attribute expressions by setXmlAttributes, so these setters must run before
 * format. The byte-array format only wraps the stream version. Parsing is not supported and always
 * throws.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Format2Stream;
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
 * 以xml元素处理域的输出。
 * 
 */
public class XmlObject extends Field implements Format2Stream {
	/**
	 * When true, the element keeps its tags and attributes but the value or default text is left
	 * out of the body.
	 */
	private boolean skipBody;

	/** 以下为实现输出xml元素所需要的变量，包含元素的名称、属性等 */
	private String tagName;

	private byte[] openTagBytes;

	private byte[] closeTagBytes;

	/**
	 * Attribute name to expression text, filled by setXmlAttributes; null means the element has no
	 * attributes. Being a HashMap, attributes are written in its iteration order, not in the order
	 * they were configured.
	 */
	private Map attributes;

	/**
	 * Evaluates each attribute expression with the context and the current value; it is created
	 * together with the attributes map, so the two are either both set or both null.
	 */
	private Expr attributeExpr;
	
	private static Pattern ATTRIBUTE_PATTERN =Pattern.compile("([^={}]{1,})=\\{([^{}]{1,})\\}");

	/**
	 * Construct a XmlObject. 如果设置了defaultValue或者是不可省略的话，即使为空也产生xml元素。
	 * 如果按需的产生内容，应设计为option且不设置defaultValue。
	 */
	public XmlObject() {
		skipBody = false;
	}

	/**
	 * Collects the stream output in memory and returns it as a byte array, so callers that cannot
	 * stream get the same bytes.
	 */
	public Object format(Object value, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.format(out, value, context);
		return out.toByteArray();
	}

	/**
	 * 增加了根据openTagBytes和closeTagBytes表示的元素名称。
	 * 
	 * <pre>
	 * 
	 *  
	 *   属性的格式为：
	 *   &quot;属性名1=\{EL表达式1\} 属性名2=\{EL表达式2\} 属性名3=\{EL表达式3\}&quot;
	 *  
	 * </pre>
	 */
	public void format(OutputStream out, Object value, Map context)
			throws TransformException {
		try {
			// A null value writes nothing only when the field is optional, has no default and has
			// no attributes; with attributes it still writes an element with an empty body, and in
			// every other case it writes the default value or an empty body.
			if (value == null) {
				if (getDefaultValue() == null && isOption()) {
					if (attributes != null) {// 有属性的情况
						out.write(openTagBytes);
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
						// A space is always left before the closing '>', so tag "amt" with
						// attribute cur gives <amt cur="x" >.
						sb.append(' ');
						out.write(sb.toString().getBytes());
						out.write('>');
						out.write(closeTagBytes);
					} else
						return;
				} else {
					out.write(openTagBytes);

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
					// The default text is written as is, without escaping, unlike a non-null
					// value; text holding '<' or '&' reaches the output unchanged.
					if (getDefaultValue() != null && !skipBody)
						out.write(getDefaultValue().getBytes());
					out.write(closeTagBytes);
				}
			} else {
				out.write(openTagBytes);

				if (attributes != null) {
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
				// A non-null value is converted with toString and escaped, so value "a<b" with tag
				// amt gives <amt>a&lt;b</amt>. All text is turned into bytes with the platform
				// default charset.
				if (!skipBody)
					out.write(escapeXml(value.toString()).getBytes());

				out.write(closeTagBytes);
			}
		} catch (Exception e) {
			// Any failure, including an expression error or an unset tag, is wrapped with the
			// field name so the failing field can be found.
			throw new TransformException(this.getClass().getName()
					+ ".format error: " + this.getName(), e);
		}

	}

	public Object parse(Object value, Map context) throws TransformException {
		throw new TransformException(this.getClass().getName()
				+ ".parse unsupported method" + this.getName());
	}

	/**
	 * Set the value of tagName property.
	 * 
	 * @param tagName
	 *            The value to set.
	 */
	public void setTagName(String tagName) {
		// The tag name overrides the field name whatever the call order, since setName rebuilds
		// the bytes only while tagName is null. The open bytes lack '>' so attributes can follow
		// them.
		this.tagName = tagName;
		openTagBytes = new StringBuffer().append('<').append(tagName)
				.toString().getBytes();
		closeTagBytes = new StringBuffer().append("</").append(tagName).append(
				'>').toString().getBytes();
	}

	/**
	 * @see com.melvitix.pe.transform.stream.Field#setName(java.lang.String)
	 */
	public void setName(String name) {
		super.setName(name);
		// Until a tag name is set, the field name serves as the element name.
		if (tagName == null) {
			openTagBytes = new StringBuffer().append('<').append(name)
					.toString().getBytes();
			closeTagBytes = new StringBuffer().append("</").append(name)
					.append('>').toString().getBytes();
		}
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
		// Each match of name={expression} becomes one entry; names are trimmed, so "a={x} b={y}"
		// gives a -> x and b -> y. A repeated name keeps its last expression, and text that does
		// not match is ignored.
		Matcher matcher = ATTRIBUTE_PATTERN.matcher(attr);
		this.attributes = new HashMap();
		while (matcher.find()) {
			attributes.put(matcher.group(1).trim(), matcher.group(2).trim());
		}
		this.attributeExpr = new OgnlExpr();
	}

	/**
	 * 通过设置skipBody为true，忽略输出该项的值，只输出属性。
	 * 
	 * @param skipBody
	 *            The skipBody to set.
	 */
	public void setSkipBody(boolean skipBody) {
		this.skipBody = skipBody;
	}

	/**
	 * Escapes the five XML special characters, so "a<b" becomes "a&lt;b". A null input throws.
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
