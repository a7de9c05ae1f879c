/*
 * Prints the current page number from the PageBean stored in page scope under var. If no bean is
 * stored it prints a notice naming this class.
 */
package com.melvitix.pe.channel.http.tag.page;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 当前页码标签
 *
 */
public class PageNoTag extends TagSupport {

	private String var = "_PageBean";

	public PageNoTag() {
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
			// A missing bean yields the notice text rather than an exception.
			if (pageBean == null) {
				pageContext
						.getOut()
						.print(
								"pls define combinedPage Tag before:"
										+ this.getClass().getName());
			} else {
				// Printed as plain decimal text with no markup.
				pageContext.getOut().print(pageBean.getPageNo());
			}
			return SKIP_BODY;
		} catch (final Exception ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
	}

	public void setVar(String var) {
		this.var = var;
	}
}
