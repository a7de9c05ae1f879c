/*
 * Prints getPageNumber of the PageBean stored in page scope under var. This is the same value
 * GotoPageTag uses to size its box and enable its jump.
 */
package com.melvitix.pe.channel.http.tag.page;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 页号标签
 *
 */
public class PageNumberTag extends TagSupport {

	private String var = "_PageBean";

	public PageNumberTag() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		try {
			final PageBean pageBean = (PageBean) pageContext.getAttribute(var,
					PageContext.PAGE_SCOPE);
			// There is no null check here, so a missing bean ends in the wrapped JspException
			// below.
			pageContext.getOut().print(pageBean.getPageNumber());
			return SKIP_BODY;
		} catch (final Exception ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
	}

	public void setVar(String var) {
		this.var = var;
	}
}
