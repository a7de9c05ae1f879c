/*
 * Collects the name/value items that nested SaveItemTags add, using a map created fresh when the
 * tag starts. At the end tag it formats the map with ExternUtil, stores the text in the session
 * under name plus "InSession", and writes the same text as an HTML hidden input named by name.
 * EVAL_BODY_INCLUDE lets the nested tags run between these two steps.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.transform.StaticExternTransformerFactory;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.stream.extern.ExternUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class SaveTag extends TagSupport {
	protected String name = "_savedMap";

	protected String value;
	
	/**
	 * Because of the HashMap, a repeated key keeps the last value added.
	 */
	private Map items;

	private static Transformer transformer = StaticExternTransformerFactory
			.getTransformer();

	public SaveTag() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int doEndTag() throws JspException {
		// If formatting throws, this empty string is still stored in the session and written out.
		String xml = "";

		try {
			xml = ExternUtil.format(this.items);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// the security checks accept this field posted back only with the value kept here
		pageContext.getSession().setAttribute(getName() + "InSession", xml);
		JspWriter out = pageContext.getOut();
		try {
			out
					.print("<input type=\"hidden\" name=\"" + getName()
							+ "\" value=\"");
			// The formatted text can hold quotes and angle brackets, so it is escaped to stay
			// inside the value attribute; a"b is written as a&quot;b.
			out.print(escapeAttribute(xml));			
			out.print("\" >");
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException {
		this.items = new HashMap();
		return EVAL_BODY_INCLUDE;
	}
	
	public void addItem(String name, Object value) {
		this.items.put(name, value);
	}

	private static String escapeAttribute(String s) {
		// A null input is returned as null instead of being escaped.
		if (s == null) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
