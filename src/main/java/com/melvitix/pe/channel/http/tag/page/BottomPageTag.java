/*
 * Renders a control that jumps to the last page of a paged list, using the PageBean stored in the
 * page context under var. The bean's jsDisabled flag picks the output. With script, a button or
 * link calls pe_changePage plus the bean's scriptSuffix. Without script, a submit button gets a
 * hidden _trsmapping field, or a link carries the page parameters in its URL. The label comes from
 * value, looked up in the localization bundle.
 */
package com.melvitix.pe.channel.http.tag.page;

import com.melvitix.pe.channel.http.tag.TagUtil;

import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.TagSupport;

public class BottomPageTag extends TagSupport {
	/**
	 * Page attribute name under which the PageBean must already be stored; doStartTag reads it and
	 * does not create it.
	 */
	private String var = "_PageBean";

	/**
	 * 1 renders an input, 2 an anchor; any other value writes no element.
	 */
	private int type = 0;

	private String insertContent = "";
 
	/**
	 * Resource key or literal label; format falls back to the text itself when no bundle entry
	 * exists.
	 */
	private String value = "\u5c3e \u9875";

	private boolean hidden = false;

	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	@Override
	public int doStartTag() throws JspException {
		PageBean pageBean = (PageBean) pageContext.getAttribute(var ,1);
		// With hidden set, nothing is written once the current page is the last one or beyond,
		// e.g. page 5 of 5.
		if (pageBean.getPageNo() >= pageBean.getPageNumber()&& hidden) {
			return SKIP_BODY;
		}

		if (pageBean.jsDisabled) {
			return doStartTagWithoutJS(pageBean);
		} else {
			return doStartTagForDefault(pageBean);
		}
	}

	private int doStartTagForDefault(PageBean pageBean) throws JspException {
		try {
			StringBuilder sb = new StringBuilder();
			if (type == 1) {
				sb.append("<input ");
				sb.append(insertContent);
				sb.append("type='button' ");
				sb.append("id='BottomPage' ");
				sb.append("name='BottomPage' ");
				sb.append("value='");
				sb.append(format(value));
				sb.append("' ");
			} else if (type == 2) {
				sb.append("<a href=\"javascript:void(0);\" ");
				sb.append(insertContent);
			}
			sb.append(" ");
			// The control is active only before the last page. For example, on page 2 of 5 the
			// output calls pe_changePage<suffix>(this, lastPageIndex). Otherwise it is disabled,
			// written as disabled="disabled" in XHTML mode.
			if (pageBean.getPageNo() < pageBean.getPageNumber()) {
				sb.append("onClick=\"pe_changePage").append(pageBean.scriptSuffix).
				append("(this,");
				sb.append(pageBean.getLastPageIndex());
				sb.append(")\"");
			} else {
				if (pageBean.xhtml) {
					sb.append("disabled=\"disabled\"");
				} else {
					sb.append("disabled");
				}
			}
			sb.append(" ");
			if (type == 1) {
				sb.append("/>");
			} else if (type == 2) {
				sb.append(">");
				sb.append(format(value));
				sb.append("</a>");
			}
			pageContext.getOut().print(sb.toString());
		} catch (Exception ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
		return SKIP_BODY;
	}

	private int doStartTagWithoutJS(PageBean pageBean) throws JspException {
		try {
			StringBuilder sb = new StringBuilder();
			if (type == 1) {
				sb.append("<input ");
				sb.append(insertContent);
				sb.append("type='submit' ");
				sb.append("id='BottomPage' name='BottomPage' ");
				sb.append("value='");
				sb.append(format(value));
				sb.append("' ");
				sb.append(" ");
				// When active, the hidden mapping field is printed before the button, so it comes
				// first in the output. Its value has the form
				// BottomPage=<action>?(<hiddenFieldName>,<lastPageIndex>);.
				if (pageBean.getPageNo() < pageBean.getPageNumber()) {
					StringBuilder sb2 = new StringBuilder();
					sb2.append("<input id=\"").append("_trsmapping").
							 		append("\" name=\"").append("_trsmapping").
							 		append("\" type=\"hidden\" value=\"BottomPage=").
									append(pageBean.getAction() == null ? "" : pageBean.getAction()).
							 		append("?(").append(pageBean.getHiddenFieldName()).
							 		append(",").append(pageBean.getLastPageIndex()).
							 		append(");\" />");
					pageContext.getOut().print(sb2.toString());
				} else {
					sb.append("disabled=\"disabled\"");
				}
				sb.append(" ");
				sb.append("/>");
			} else if (type == 2) {
				// The href is action + ".do", then ?hiddenField=lastIndex&totalField=recordNumber.
				// The query string is appended directly after the record count, with no separator
				// added.
				sb.append("<a href=\"");
				if (pageBean.getAction() != null) {
					sb.append(pageBean.getAction());
					sb.append(".do");
				}
				sb.append("?");
				sb.append(pageBean.getHiddenFieldName());
				sb.append("=").append(pageBean.getLastPageIndex());
				sb.append("&");
				sb.append(pageBean.getHiddenTotalFieldName());
				sb.append("=").append(pageBean.getRecordNumber());
				if (pageBean.getQueryString() != null) {
					sb.append(pageBean.getQueryString());
				} 
				sb.append("\" ");
				sb.append(insertContent);
				sb.append(" ");
				if (pageBean.getPageNo() >= pageBean.getPageNumber()) {
					sb.append("disabled=\"disabled\"");
				} 
				sb.append(" ");
				sb.append(">");
				sb.append(format(value));
				sb.append("</a>");
			}
			pageContext.getOut().print(sb.toString());
		} catch (Exception ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
		return SKIP_BODY;
	}

	public void setVar(String var) {
		this.var = var;
	}

	public void setInsertContent(String insertContent) {
		this.insertContent = insertContent;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Any lookup failure, such as a missing key, returns the key unchanged.
	 */
	private String format(String key) {
		LocalizationContext lc = TagUtil.getLocalizationContext(pageContext);
		ResourceBundle bundle = lc.getResourceBundle();

		String valueString = key;
		try {
			valueString = bundle.getString(valueString);
		} catch (Exception e) {
			return key;
		}
		return valueString;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
}
