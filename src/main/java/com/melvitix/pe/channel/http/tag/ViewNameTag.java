/*
 * Writes a hidden "_viewReferer" input whose value names a view. The viewName set on the tag takes
 * priority. Otherwise the value is the request attribute "_viewReferer", XML-escaped, or an empty
 * string when that attribute is absent. In XHTML mode the input also gets an id.
 */
package com.melvitix.pe.channel.http.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 在页面内放置引用页面的名称
 * 
 */
public class ViewNameTag extends TagSupport {
	private String viewName;

	private String encoding;

	/**
	 * Default constructor
	 */
	public ViewNameTag() {
	}

	// ------------------------------------------------- implements Interfaces

	/**
	 * End tag <code>ViewNameTag</code>.
	 * 
	 * @return javax.servlet.jsp.tagext.Tag.EVAL_PAGE
	 */
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * Initialize tag and start process.
	 * 
	 * @return javax.servlet.jsp.tagext.Tag.SKIP_BODY
	 * @throws javax.servlet.jsp.JspException
	 *             if an JSP Exception occur.
	 */
	public int doStartTag() throws JspException {
		try {
		    
			boolean xhtml = TagUtil.getXHTMLFlag(pageContext);

			// The request attribute supplies the fallback value, and a missing attribute becomes
			// an empty string.
			String _viewName = (String) pageContext.getAttribute(
					"_viewReferer", PageContext.REQUEST_SCOPE);
			if (_viewName == null) {
				_viewName = "";
			}

			// Escaped for XML because the value is placed inside a double-quoted attribute.
			_viewName = TagUtil.escapeXml(_viewName);

			StringBuffer sb = new StringBuffer();
			if (xhtml) {
				sb.append("<input type=\"hidden\" id=\"_viewReferer\" name=\"_viewReferer\" value=\"");
				// A viewName set on the tag replaces the request value.
				if (viewName != null) {
					sb.append(viewName);
				} else {
					sb.append(_viewName);
				}
				sb.append("\"/>");
			} else {
			    sb.append("<input type=\"hidden\" name=\"_viewReferer\" value=\"");
                if (viewName != null) {
                    sb.append(viewName);
                } else {
                    sb.append(_viewName);
                }
                sb.append("\">");
			}
			pageContext.getOut().print(sb.toString());
		} catch (Exception ex) {
			// Any failure, including a ClassCastException when the attribute is not a String,
			// becomes a JspException with this message key.
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
		return SKIP_BODY;
	}

	/**
	 * @param viewName
	 *            The viewName to set.
	 */
	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	/**
	 * @param encoding
	 *            The encoding to set.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

}
