/*
 * Writes a hidden input holding the current page number taken from the PageBean stored in page
 * scope under var. A form that changes the page size can then send that number back for
 * repagination. If no bean is present it prints a text notice naming this class instead of
 * failing.
 */
package com.melvitix.pe.channel.http.tag.page;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 当前页码隐藏域标签,用于当用户每页显示记录数发生变化,需进行重新翻页处理.
 *
 */
public class PageNoHiddenTag extends TagSupport {

	private String var = "_PageBean";

	/**
	 * Used as both the id and the name of the hidden input.
	 */
	private String fieldName = "CurrentPageNo";

	public PageNoHiddenTag() {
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
			// The bean is expected to be stored by an earlier paging tag on the same page.
			if (pageBean == null) {
				pageContext
						.getOut()
						.print(
								"pls define combinedPage Tag before:"
										+ this.getClass().getName());
			} else {
				final StringBuffer sb = new StringBuffer();
				// With defaults and page 4 this writes <input id="CurrentPageNo"
				// name="CurrentPageNo" type="hidden" value="4" />.
				sb.append("<input id=\"").append(fieldName).append("\" name=\"")
						.append(fieldName).append("\" type=\"hidden\" value=\"");
				sb.append(pageBean.getPageNo()).append("\" />");
				pageContext.getOut().print(sb.toString());
			}
			return SKIP_BODY;
		} catch (final Exception ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
	}

	public void setVar(String var) {
		this.var = var;
	}

	/**
	 * 隐藏域域名.
	 * 
	 * @param fieldName
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

}
