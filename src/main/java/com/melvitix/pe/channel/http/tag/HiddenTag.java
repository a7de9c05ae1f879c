/*
 * Writes one hidden form field for each request-scope attribute named in a comma-separated list,
 * using the attribute's value as the field value. Markup is XHTML (with id and a self-closing tag)
 * or plain HTML, depending on TagUtil.getXHTMLFlag. All output is built in one buffer and printed
 * at once from doStartTag, whose body is skipped.
 */
package com.melvitix.pe.channel.http.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <p>
 * <strong>Title: </strong>HiddenTag.java<br>
 * <strong>Description: </strong>产生hidden属性的tag<br>
 */
public class HiddenTag extends TagSupport {
	private String fieldList;
	
	/**
	 * When true, attributes that are null in request scope produce no field; when false they
	 * produce a field with an empty value.
	 */
	private boolean skipNULL = true;
	
	private boolean escapeXml = true;
	
	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		try {
			boolean xhtml = TagUtil.getXHTMLFlag(pageContext);
			StringBuffer sb = new StringBuffer();
			// Names are not trimmed, so "a, b" looks up the attribute " b".
			String[] fields = fieldList.split(",");
			
			Object value = null;
			
			if (xhtml) {
				for (int i = 0; i < fields.length; i++) {
					value = pageContext.getAttribute(fields[i],
							PageContext.REQUEST_SCOPE);
					
					if (value == null) {
						// In XHTML mode the empty field for a null value is written directly,
						// without passing through escapeXml.
						if (!skipNULL) {
							sb.append("<input id=\"").append(fields[i]).append("\" name=\"");
							sb.append(fields[i]);
							sb.append("\" type=\"hidden\" value=\"");
							sb.append("\" />");
						}
					}
					else {
						if (escapeXml) {
							value = TagUtil.escapeXml(String.valueOf(value));
						}
						
						sb.append("<input id=\"").append(fields[i]).append("\" name=\"");
						sb.append(fields[i]);
						sb.append("\" type=\"hidden\" value=\"");
						sb.append(value);
						sb.append("\" />");
					}
				}
			}
			else {
				for (int i = 0; i < fields.length; i++) {
					value = pageContext.getAttribute(fields[i],
							PageContext.REQUEST_SCOPE);
					
					if (value == null && skipNULL) {
						continue;
					}
					
					if (value == null) {
						value = "";
					}
					
					// Escaping applies only to values; field names are written as given.
					if (escapeXml) {
						value = TagUtil.escapeXml(String.valueOf(value));
					}

					sb.append("<input name=\"");
					sb.append(fields[i]);
					sb.append("\" type=\"hidden\" value=\"");
					sb.append(value);
					sb.append("\" >");
				}
			}
			
			pageContext.getOut().print(sb.toString());
		} catch (IOException ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}

		return SKIP_BODY;
	}

	/**
	 * @param fieldList
	 *            逗号分隔的request属性名列表
	 */
	public void setFieldList(String fieldList) {
		this.fieldList = fieldList;
	}
	
	public void setSkipNULL(boolean skipNULL) {
		this.skipNULL = skipNULL;
	}

	public void setEscapeXml(boolean escapeXml) {
	    this.escapeXml = escapeXml;
	}
}
