/*
 * Prints the 1-based number of the current page. It is derived from the request parameters
 * currentIndex (start record index, default 0) and pageSize (default defaultPageSize).
 */
package com.melvitix.pe.channel.http.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <p>
 * <strong>Title: </strong>IndexPageNoTag.java<br>
 * <strong>Description: </strong>显示当前页码的标签<br>
 */
public class IndexPageNoTag extends TagSupport {
	private int defaultPageSize = 20;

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
		int pageNo = 0;

//		currentIndex是记录的起始索引，不是显示出来的页码，
//		显示出来的页码应该是（currentIndex/pageSize）+1。
		String currentIndex = pageContext.getRequest().getParameter(
				"currentIndex");
		// Non-numeric values throw NumberFormatException, which is not caught here.
		if (currentIndex != null)
			pageNo = Integer.parseInt(currentIndex);

		String pageSizeStr = pageContext.getRequest().getParameter(
				"pageSize");

		int pageSize = defaultPageSize;
		if (pageSizeStr != null) {
			pageSize = Integer.parseInt(pageSizeStr);
		}

		// Integer division maps a start index to its page: currentIndex 40 with pageSize 20 gives
		// 40/20+1 = 3, and no currentIndex gives 1. A pageSize parameter of 0 throws
		// ArithmeticException.
		pageNo = pageNo / pageSize + 1;

		try {
			
			pageContext.getOut().print(Integer.toString(pageNo));
		} catch (IOException ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}

		return SKIP_BODY;
	}

	public void setDefaultPageSize(int defaultPageSize) {
		this.defaultPageSize = defaultPageSize;
	}
}
