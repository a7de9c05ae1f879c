/*
 * Writes one field as a single self-closing element whose value attribute holds the child's
 * output, for example <acct type="string" value="123"/>, with the type attribute left out when
 * type is void. Extra attributes come from setXmlAttributes as name={expression} pairs; each
 * expression is evaluated with OGNL on every call against the context and the data, and its result
 * is escaped. The element opening is built on the first format call and cached, so tagName and
 * type must be set before then. Null data never reaches the child and yields an empty or default
 * value.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.transform.stream.Normalizable;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将字段输出为单个叶子标签: &lt;name type="..." value="..." 属性.../&gt;
 * @see Field
 */
public class XmlLeafDecorator extends TransformerElement implements Format2Stream {
	private TransformerElement child;
	private String tagName;
	/**
	 * Insertion-ordered map from attribute name to expression; null means no extra attributes are
	 * written.
	 */
	private Map attributes;
	/**
	 * Created together with attributes, so it is set whenever attributes is.
	 */
	private Expr expr;
	/**
	 * Matches name={expression} pairs where the name has no =, { or } and the expression no
	 * braces; for example id={code} label={desc} yields id to code and label to desc after
	 * trimming.
	 */
	private static Pattern pattern = Pattern.compile("([^={}]{1,})=\\{([^{}]{1,})\\}");
	private boolean format = false;
	private boolean skipEmpty = false;
	private String type;
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	private static final String NEWLINE = "\r\n"; 
	private static final byte[] NEWLINEBYTES = NEWLINE.getBytes();


	/**
	 * Ends inside the open value attribute, for example <acct type="string" value=", so the body
	 * and closing quote must follow.
	 */
	private byte[] beginXml;

	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, data, context);
		return out.toByteArray();
	}
	
	public void format(OutputStream out, Object data, Map context) throws TransformException {
		if(beginXml == null) {
			String name = tagName != null?tagName:getName();
			StringBuffer bsb = new StringBuffer()
		    .append('<').append(name);
			if(!type.equals("void"))
				bsb.append(" type=\"")
		    	.append(type)
		    	.append("\"");
			
			bsb.append(" value=\"");
			beginXml = bsb.toString().getBytes();
		}
		try {
			if(data == null) {
				if(!(child instanceof Field)) {
					out.write(beginXml);
					if(attributes != null) {
						StringBuffer sb = new StringBuffer();
						// The empty value's closing quote comes first, then each attribute with a
						// leading space, then one trailing space, giving for example <acct
						// type="string" value="" id="7" />.
						sb.append("\"");
						for(Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
							sb.append(' ');
							Map.Entry entry = (Map.Entry)it.next();
							sb.append((String)entry.getKey());
							sb.append("=\"");
							sb.append(escapeXml(expr.getValue((String)entry.getValue(), context, data).toString()));
							sb.append('"');
						}
						sb.append(' ');
						out.write(sb.toString().getBytes());
					} else {
						out.write('"');
					}
					out.write("/>".getBytes());
					if(format) out.write(NEWLINEBYTES);
				} else {
					Field field = (Field)child;
					// An optional Field with no default gets the same empty element as a non-Field
					// child.
					if(field.getDefaultValue() == null && field.isOption()) {
						out.write(beginXml);
						if(attributes != null) {
							StringBuffer sb = new StringBuffer();
							sb.append("\"");
							for(Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
								sb.append(' ');
								Map.Entry entry = (Map.Entry)it.next();
								sb.append((String)entry.getKey());
								sb.append("=\"");
								sb.append(escapeXml(expr.getValue((String)entry.getValue(), context, data).toString()));
								sb.append('"');
							}
							sb.append(' ');
							out.write(sb.toString().getBytes());
						} else {
							out.write('"');
						}
						out.write("/>".getBytes());
						if(format) out.write(NEWLINEBYTES);
						return;
					}
					out.write(beginXml);
					// Otherwise the default value, if any, fills the value attribute.
					if(field.getDefaultValue() != null) {
						out.write(field.getDefaultValue().getBytes());
					}
					if(attributes != null) {
						StringBuffer sb = new StringBuffer();
						sb.append("\"");
						for(Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
							sb.append(' ');
							Map.Entry entry = (Map.Entry)it.next();
							sb.append((String)entry.getKey());
							sb.append("=\"");
							sb.append(escapeXml(expr.getValue((String)entry.getValue(), context, data).toString()));
							sb.append('"');
						}
						sb.append(' ');
						out.write(sb.toString().getBytes());
					} else {
						out.write('"');
					}
					out.write("/>".getBytes());
					if(format) out.write(NEWLINEBYTES);				
				}
				return;
			}
			// Only for a Field child without a default: whitespace-only String data writes no
			// element at all.
			if(skipEmpty && (child instanceof Field) && ((Field)child).getDefaultValue() == null) {
				String value = (String)data;
				if(value.trim().length() == 0) return;
			}
			out.write(beginXml);
			// The child's bytes go directly inside the value attribute's quotes.
			if(child instanceof Format2Stream){
				((Format2Stream)child).format(out, data, context);
			} else {
				byte[] result = (byte[])child.format(data, context);
				if(result != null) out.write(result);
			}
			
			out.write('"');
			if(attributes != null) {
				StringBuffer sb = new StringBuffer();
				for(Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
					sb.append(' ');
					Map.Entry entry = (Map.Entry)it.next();
					sb.append((String)entry.getKey());
					sb.append("=\"");
					// Expressions see the actual data here, but null on the null-data paths above.
					sb.append(escapeXml(expr.getValue((String)entry.getValue(), context, data).toString()));
					sb.append('"');
				}
				sb.append(' ');
				out.write(sb.toString().getBytes());
			}
			out.write("/>".getBytes());
			if(format) out.write(NEWLINEBYTES);
		} catch (Exception e) {
            throw new TransformException(getClass().getName() + ".format error: " + getName(),e);
		}
	}

	/**
	 * Output only; parsing always throws.
	 */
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
	
	public String getTagName() {
		return tagName;
	}
	
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	public void setFormat(boolean format){
		this.format = format;
	}
	
	public void setSkipEmpty(boolean skipEmpty) {
		this.skipEmpty = skipEmpty;
	}
	/**
	 * Escapes the five XML special characters. Example: a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;.
	 */
	private static String escapeXml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Replaces any earlier attributes; a string with no matching pair leaves an empty map, which
	 * still adds the trailing space, as in value="x" />.
	 */
	public void setXmlAttributes(String attrs) {
		Matcher matcher = pattern.matcher(attrs);
		attributes = new LinkedHashMap();
		while(matcher.find())
			attributes.put(matcher.group(1).trim(), matcher.group(2).trim());
		expr = new OgnlExpr();
	}
}
