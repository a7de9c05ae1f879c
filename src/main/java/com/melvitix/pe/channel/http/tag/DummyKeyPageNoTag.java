/*
 * Prints the page number the next request will be on. It takes the currentPageNo parameter (0 when
 * absent) and subtracts one if a PrevPage parameter was sent, adding one otherwise:
 * currentPageNo=3 gives 2 after PrevPage and 4 after any other submit.
 */
package com.melvitix.pe.channel.http.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class DummyKeyPageNoTag extends TagSupport {

	@Override
	public int doEndTag() throws JspException {
		return Tag.EVAL_PAGE;
	}

	@Override
	public int doStartTag() throws JspException {

		String currentPageNo = pageContext.getRequest().getParameter("currentPageNo");
		int pageNo = 0;
		if (currentPageNo != null) {
			pageNo = Integer.parseInt(currentPageNo);
		}

		String prevPage = pageContext.getRequest().getParameter("PrevPage");

		if (prevPage != null)// 从下一页回到上一页
		{
			pageNo--;

		} else {

			pageNo++;
		}

		try {
			pageContext.getOut().print(Integer.toString(pageNo));
		} catch (IOException ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}

		return Tag.SKIP_BODY;
	}

}
