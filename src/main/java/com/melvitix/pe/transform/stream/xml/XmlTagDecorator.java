/*
 * Wraps one child transformer element in an XML element when formatting: an opening tag, optional
 * attributes, the child's output and a closing tag, plus an optional CRLF. The tag bytes are built
 * once on the first format call and reused afterwards. Attribute values come from expressions
 * given through setXmlAttributes, evaluated against the context and the data and then encoded with
 * XmlUtils. Null and blank data follow special rules, with the child's optional and default
 * settings deciding whether any element is written. Parsing is not supported.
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

public class XmlTagDecorator extends TransformerElement implements
		Format2Stream {
	/**
	 * Cached tag bytes, built from tagName or the child's name by the first format call, so later
	 * changes to tagName do not affect them.
	 */
	private byte[] endXml;
	private byte[] beginXml;
	private TransformerElement child;
	private String tagName;
	private Map attributes; //xml 属性设置
	private Expr expr;
	/**
	 * Matches "key={expression}" pairs: the key is one or more characters other than '=', '{' and
	 * '}', and the expression is the text inside the braces.
	 */
	private static Pattern pattern=Pattern.compile("([^={}]{1,})=\\{([^{}]{1,})\\}");//缓存，提高性能；属性匹配模式串
	
	public XmlTagDecorator() {
	}
	private boolean format = false;
	private boolean skipEmpty = false;
	private boolean skipBody = false;

	public Object format(Object data, Map context)
			throws TransformException {
		// Buffers the streamed output and returns it as one byte array.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, data, context);
		return out.toByteArray();
	}

	public void format(OutputStream out, Object data, Map context)
			throws TransformException {
		// When attributes exist, beginXml leaves out the closing '>', which the attribute-writing
		// code adds after the attribute list.
		if (beginXml == null) {
			if (tagName != null) {
				if(attributes==null){
					beginXml = new StringBuffer().append('<').append(tagName)
							.append('>').toString().getBytes();
				}else{
					beginXml = new StringBuffer().append('<').append(tagName)
					.toString().getBytes();
				}
				endXml = new StringBuffer().append("</").append(tagName)
						.append('>').toString().getBytes();
			} else {
				if(attributes==null){
					beginXml = new StringBuffer().append('<').append(getName())
							.append('>').toString().getBytes();
				}else{
					beginXml = new StringBuffer().append('<').append(getName())
					.toString().getBytes();
				}
				endXml = new StringBuffer().append("</").append(getName())
						.append('>').toString().getBytes();
			}
		}
		try {
			if (data == null) {
				// Null data with a Field child writes the field's default value, or an empty
				// element when the field is required; an optional field with no default and no
				// attributes writes nothing.
				if (child instanceof Field) {
					Field field = (Field) child;
					if (field.getDefaultValue()!=null || !field.isOption()) {
						out.write(beginXml);
						if(attributes!=null){
							StringBuffer sb=new StringBuffer();
							for(Iterator it=attributes.entrySet().iterator();it.hasNext();){
								sb.append(' ');
								Map.Entry entry=(Map.Entry)it.next();
								sb.append((String)entry.getKey()).append("=\"").append(XmlUtils.encode(expr.getValue(((String)entry.getValue()),context,data).toString())).append('"');
							}
							sb.append(' ');
							out.write(sb.toString().getBytes());
							out.write('>');
						}
						if (field.getDefaultValue() != null && !skipBody) {
							out.write(field.getDefaultValue().getBytes());
						}
						out.write(endXml);
						if(format){
							out.write(NEWLINEBYTES); }
					}
					// Exclusive of the branch above; it writes an empty element only so that its
					// attributes still appear.
					if(field.getDefaultValue()==null && field.isOption() && attributes!=null){
						out.write(beginXml);
						StringBuffer sb=new StringBuffer();
						for(Iterator it=attributes.entrySet().iterator();it.hasNext();){
							sb.append(' ');
							Map.Entry entry=(Map.Entry)it.next();
							sb.append((String)entry.getKey()).append("=\"").append(XmlUtils.encode(expr.getValue(((String)entry.getValue()),context,data).toString())).append('"');
						}
						sb.append(' ');
						out.write(sb.toString().getBytes());
						out.write('>');
						out.write(endXml);
						if(format){
							out.write(NEWLINEBYTES); }
					}
				} else {
					// Null data with a non-Field child writes an empty element, with the newline
					// (if enabled) between the tags rather than after them.
					out.write(beginXml);
					//set attributes
					if(attributes!=null){
						StringBuffer sb=new StringBuffer();
						for(Iterator it=attributes.entrySet().iterator();it.hasNext();){
							sb.append(' ');
							Map.Entry entry=(Map.Entry)it.next();
							sb.append((String)entry.getKey()).append("=\"").append(XmlUtils.encode(expr.getValue(((String)entry.getValue()),context,data).toString())).append('"');
						}
						sb.append(' ');
						out.write(sb.toString().getBytes());
						out.write('>');
					}
					if(format){
					  out.write(NEWLINEBYTES);
					}
					out.write(endXml);
				}
				return;
			}
			// With skipEmpty on, a Field child without a default has its data cast to String; for
			// example, "  " writes no element at all.
			if (skipEmpty && child instanceof Field
					&& ((Field) child).getDefaultValue()==null) {
				String value = (String) data;
				if (value.trim().length() == 0)
					return;
			}
			out.write(beginXml);
			//set attributes
			if(attributes!=null){
				// Each attribute gets a leading space and the list ends with a space, so {cur=ccy}
				// with ccy evaluating to CNY writes <amt cur="CNY" >.
				StringBuffer sb=new StringBuffer();
				for(Iterator it=attributes.entrySet().iterator();it.hasNext();){
					sb.append(' ');
					Map.Entry entry=(Map.Entry)it.next();
					sb.append((String)entry.getKey()).append("=\"").append(XmlUtils.encode(expr.getValue(((String)entry.getValue()),context,data).toString())).append('"');
				}
				sb.append(' ');
				out.write(sb.toString().getBytes());
				out.write('>');
			}
			if(!skipBody){
				// Stream-capable children write straight to out; any other child must return a
				// byte[] from format or the cast fails, and the failure is wrapped below.
				if (child instanceof Format2Stream) {
					Format2Stream f2s = (Format2Stream) child;
					f2s.format(out, data, context);
				} else {
					byte[] result = (byte[]) child.format(data, context);
					if (result != null) {
						out.write(result);
					}
				}
			}
			out.write(endXml);
			if (format) {
				out.write(NEWLINEBYTES);
			}
		} catch (Exception e) {
			// Any I/O, evaluation or cast failure is rethrown as a TransformException naming this
			// element.
			throw new TransformException(this.getClass().getName()
					+ ".format error: " + getName(), e);
		}
	}

	public Object parse(Object in, Map context)
			throws TransformException {
		throw new TransformException(this.getClass().getName()
				+ ".parse unsupported method" + getName());
	}

	/**
	 * Only one child is held; a later call replaces it. Normalizable children are switched into
	 * XML mode.
	 */
	public void addChild(Object child) {
		this.child = (TransformerElement) child;
		if (child instanceof Normalizable) {
			((Normalizable) child).setXml(true);
		}
	}

	public Object[] getChildren() {
		return new Object[] { child };
	}

	/**
	 * Needs a child to be set; the tag name falls back to this when tagName is null.
	 */
	public String getName() {
		return child.getName();
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public void setFormat(boolean format) {
		this.format = format;
	}

	public void setSkipEmpty(boolean skipEmpty) {
		this.skipEmpty = skipEmpty;
	}
	
	/**
	 * Replaces any earlier attributes. For example, "id={data.id} type={'A'}" yields id -> data.id
	 * and type -> 'A', with keys and expressions trimmed and their order kept.
	 */
	public void setXmlAttributes(String string) {
		Matcher m=pattern.matcher(string);
		attributes=new LinkedHashMap();
		while(m.find()){
			attributes.put(m.group(1).trim(),m.group(2).trim());
		}
		this.expr=new OgnlExpr();
	}
	private static final String NEWLINE = "\r\n";
	private static final byte[] NEWLINEBYTES = NEWLINE.getBytes();
	public void setSkipBody(boolean skip) {
		skipBody = skip;
	}

}
