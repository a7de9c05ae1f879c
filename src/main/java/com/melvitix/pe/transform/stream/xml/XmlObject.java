/*
 * A Field that writes itself as a full element, <tag attributes>text</tag>, where the tag is
 * tagName or, if none was set, the name passed to setName. The opening and closing bytes are built
 * eagerly by those two setters, so one of them must be called before format. Non-null data is
 * written through toString and escapeXml as the element text; null data falls back to the default
 * value. Attributes come from setXmlAttributes and are evaluated with OGNL on every call; with
 * setName code and id={seq} evaluating to 7, data abc gives <code id="7" >abc</code>.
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

public class XmlObject extends Field implements Format2Stream {
	private String tagName;
	/**
	 * A HashMap, so attributes come out in hash iteration order rather than the order written.
	 */
	private Map attributes;
	private Expr expr;
	private static Pattern pattern = Pattern.compile("([^={}]{1,})=\\{([^{}]{1,})\\}");
	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, data, context);
		return out.toByteArray();
	}
	private byte[] endXml;
	/**
	 * Only <tag without the closing >, so attributes can be appended on each call.
	 */
	private byte[] beginXml;
	private boolean skipBody = false;
	
	public void format(OutputStream out, Object data, Map context) throws TransformException {
		try {
			if(data == null) {
				// An optional field with no default writes an empty element only when attributes
				// are configured, and nothing otherwise.
				if(getDefaultValue() == null && isOption()) {
					if(attributes != null) {
						out.write(beginXml);
						StringBuffer sb = new StringBuffer();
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
						out.write('>');
						out.write(endXml);					
					}
					return;
				}
				out.write(beginXml);
				if(attributes != null) {
					StringBuffer sb = new StringBuffer();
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
				} 
				out.write('>');
				// skipBody also suppresses the default value, leaving an empty element.
				if(getDefaultValue() != null && !skipBody) {
					out.write(getDefaultValue().getBytes());
				}
				out.write(endXml);
			} else {
				out.write(beginXml);
				if(attributes != null) {
					StringBuffer sb = new StringBuffer();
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
				} 
				out.write('>');
				// The text is escaped, so a<b becomes a&lt;b.
				if(!skipBody)
					out.write(escapeXml(data.toString()).getBytes());
				out.write(endXml);
			}
		} catch(Exception ex) {
            throw new TransformException(getClass().getName() + ".format error: " + getName(),ex);
		}
	}

	public Object parse(Object in, Map context) throws TransformException {
		throw new TransformException(getClass().getName()+".parse unsupported method"+getName());
	}
	
	/**
	 * Because tagName is now non-null, a later setName keeps this tag.
	 */
	public void setTagName(String tagName) {
		this.tagName = tagName;
		beginXml = new StringBuffer().append('<').append(tagName).toString().getBytes();
		endXml = new StringBuffer().append("</").append(tagName).append('>').toString().getBytes();
	}
	
	public void setName(String name) {
		super.setName(name);
		// The name becomes the tag only while no tag name has been set.
		if(this.tagName == null) {
			beginXml = new StringBuffer().append('<').append(name).toString().getBytes();
			endXml = new StringBuffer().append("</").append(name).append('>').toString().getBytes();
			
		}
	}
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
	 * Each call replaces the attribute map, using the same name={expression} pattern as
	 * XmlLeafDecorator.
	 */
	public void setXmlAttributes(String attrs) {
		Matcher matcher = pattern.matcher(attrs);
		attributes = new HashMap();
		while(matcher.find())
			attributes.put(matcher.group(1).trim(), matcher.group(2).trim());
		expr = new OgnlExpr();
	}
	public void setSkipBody(boolean skip) {
		this.skipBody = skip;
	}
}
