/*
 * Base for simple JSP tags. doTag first runs crossCheckAttributes, a no-op hook that subclasses
 * may override to validate combinations of attributes, and then the subclass's performTag. The
 * accessors give the typed request, response and page context taken from the JSP context.
 */
package com.melvitix.pe.channel.http.tag.ext;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.springframework.util.StringUtils;

/**
 * 标签的基类.
 * 
 */

public abstract class BaseTag extends SimpleTagSupport {

	public final void doTag() throws JspException {

		try {
			crossCheckAttributes();
			performTag();
		} catch (Throwable ex) {
			// Any Throwable, including IllegalArgumentException from checkForContent or an Error,
			// surfaces as a JspException with the original as its cause.
			throw new JspException("Cannot execute custom tag.", ex);
		}

	}

	protected abstract void performTag() throws JspException, IOException;

	protected void crossCheckAttributes() {

	}

	protected final void checkForContent(String attributeName, String attributeValue) {
		if (!StringUtils.hasText(attributeValue)) {
			throw new IllegalArgumentException("'" + attributeName + "' attribute must have a value.");
		}
	}

	protected final HttpServletRequest getRequest() {
		return (HttpServletRequest) getPageContext().getRequest();
	}

	protected final HttpServletResponse getResponse() {
		return (HttpServletResponse) getPageContext().getResponse();
	}

	protected final PageContext getPageContext() {
		JspContext jspContext = getJspContext();
		return (PageContext) jspContext;
	}

	/**
	 * Assumes the page object is a Servlet, and returns the class name of the generated page.
	 */
	protected final String getPageName() {
		Servlet servlet = (Servlet) getPageContext().getPage();
		return servlet.getClass().getName();
	}
}
