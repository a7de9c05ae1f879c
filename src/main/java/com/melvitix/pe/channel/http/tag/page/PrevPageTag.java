/*
 * Renders a "previous page" control, an input button (type 1) or an anchor (type 2), from the
 * PageBean that an earlier paging tag stored in page scope under var. doStartTag looks the bean up
 * and prints a hint if it is absent. Otherwise it picks the script-driven output or, when the
 * bean's jsDisabled is set, a submit-or-href output. Labels pass through format, and bean-supplied
 * names pass through escapeAttribute before entering attributes.
 */
package com.melvitix.pe.channel.http.tag.page;

import com.melvitix.pe.channel.http.tag.TagUtil;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrevPageTag extends TagSupport {
	private static final Log logger = LogFactory.getLog(PrevPageTag.class);

	/**
	 * Page-scope attribute name of the PageBean; it must match the name the earlier paging tag
	 * used.
	 */
	private String var = "_PageBean";
	/**
	 * 1 gives an input element and 2 an anchor; other values, including the default 0, produce no
	 * element.
	 */
	private int type = 0;
	/**
	 * Inserted raw into the opening tag, so it must be valid attribute text, ending with a space
	 * when another attribute follows it.
	 */
	private String insertContent = "";
	/**
	 * Label or resource-bundle key; format swaps in the bundle entry when one exists.
	 */
	private String value = "\u4e0a\u4e00\u9875";

	/**
	 * When true, the control is left out if the bean reports no previous page; when false, it is
	 * drawn disabled instead.
	 */
	private boolean hidden = false;

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * Every branch returns SKIP_BODY; the null check turns a missing bean into visible hint text
	 * instead of a NullPointerException.
	 */
	public int doStartTag() throws JspException {
		PageBean pageBean = (PageBean) (pageContext.getAttribute(this.var,
				PageContext.PAGE_SCOPE));
		if (pageBean == null) {
			try {
				this.pageContext.getOut().print(
						"pls define combinedPage Tag before:"
								+ getClass().getName());
			} catch (IOException e) {
				if (logger.isErrorEnabled()) {
					logger.error(e.getMessage(), e);
				}
			}
			return SKIP_BODY;
		}

		if ((pageBean.isPrevPageEnable()) || (!hidden)) {
			if (pageBean.jsDisabled) {
				return doStartTagWithoutJS(pageBean);
			}
			return doStartTagForDefault(pageBean);
		}

		return SKIP_BODY;
	}

	/**
	 * Clicking calls pe_changePage plus the bean's scriptSuffix with the previous page index, so
	 * that script function must exist on the page.
	 */
	@SuppressWarnings("deprecation")
	private int doStartTagForDefault(PageBean pageBean) throws JspException {

		try {
			StringBuilder sb = new StringBuilder();
			if (this.type == 1) {
				sb.append("<input ");
				sb.append(this.insertContent);
				sb.append("type='button' ");
				sb.append("id='PrevPage' ");
				sb.append("name='PrevPage' ");
				sb.append("value='");
				sb.append(format(this.value));
				sb.append("' ");
			} else if (this.type == 2) {
				sb.append("<a href=\"javascript:void(0);\" ");
				sb.append(this.insertContent);
			}

			sb.append(" ");
			if (pageBean.isPrevPageEnable()) {
				sb.append("onClick=\"pe_changePage")
						.append(pageBean.scriptSuffix).append("(this,");
				sb.append(pageBean.getPrevPageIndex());
				sb.append(")\"");
			} else {
				// XHTML needs the attribute written with a value, while HTML accepts the bare
				// keyword.
				if (pageBean.xhtml) {
					sb.append("disabled=\"disabled\"");
				} else {
					sb.append("disabled");
				}
			}
			sb.append(" ");

			if (this.type == 1) {
				sb.append("/>");
			} else if (this.type == 2) {
				sb.append(">");
				sb.append(format(this.value));
				sb.append("</a>");
			}

			this.pageContext.getOut().print(sb.toString());
		} catch (Exception ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
		return SKIP_BODY;
	}

	/**
	 * Without scripts, the button becomes a submit input and the link becomes a real href, so
	 * navigation happens through an ordinary request.
	 */
	private int doStartTagWithoutJS(PageBean pageBean) throws JspException {

		try {
			StringBuilder sb = new StringBuilder();
			if (this.type == 1) {
				sb.append("<input ");
				sb.append(this.insertContent);
				sb.append("type='submit' ");
				sb.append("id='PrevPage' ");
				sb.append("name='PrevPage' ");
				sb.append("value='");
				sb.append(format(this.value));
				sb.append("' ");

				sb.append(" ");
				if (pageBean.isPrevPageEnable()) {
					// Example: action list, field pageNo and index 1 give the hidden value
					// PrevPage=list?(pageNo,1); and it is printed before the button.
					StringBuilder sb2 = new StringBuilder();
					sb2.append("<input id=\"")
							
							.append("_trsmapping")
							.append("\" name=\"")
								.append("_trsmapping")
							.append("\" type=\"hidden\" value=\"PrevPage=")
							.append(pageBean.getAction() == null ? "" : escapeAttribute(pageBean.getAction()))
							.append("?(")
							.append(escapeAttribute(pageBean.getHiddenFieldName())).append(",")
							.append(pageBean.getPrevPageIndex())
							.append(");\" />");
					this.pageContext.getOut().print(sb2.toString());
				} else {
					sb.append("disabled=\"disabled\"");
				}
				sb.append(" ");
				sb.append("/>");
			} else if (this.type == 2) {
				sb.append("<a href=\"");
				// Without an action the link stays on the current page. Example href:
				// "list.do?pageNo=2&total=57".
				if (pageBean.getAction() != null) {
					sb.append(escapeAttribute(pageBean.getAction()));
					sb.append(".do");
				}
				sb.append("?");
				sb.append(escapeAttribute(pageBean.getHiddenFieldName()));
				sb.append("=").append(pageBean.getPrevPageIndex());
				sb.append("&");
				sb.append(escapeAttribute(pageBean.getHiddenTotalFieldName()));
				sb.append("=").append(pageBean.getRecordNumber());
				// The query string is appended right after the total value, so it must bring its
				// own leading separator.
				if (pageBean.getQueryString() != null)
					sb.append(escapeAttribute(pageBean.getQueryString()));
				sb.append("\" ");
				sb.append(this.insertContent);
				sb.append(" ");
				if (!pageBean.isPrevPageEnable()) {
					sb.append("disabled=\"disabled\"");
				}
				sb.append(" ");
				sb.append(">");
				sb.append(format(this.value));
				sb.append("</a>");
			}
			this.pageContext.getOut().print(sb.toString());
		} catch (Exception ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
		return SKIP_BODY;
	}

	public void setVar(String var) {
		this.var = var;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setInsertContent(String insertContent) {
		this.insertContent = insertContent;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Any lookup failure, such as a missing key, falls back to the key itself, so plain-text
	 * labels pass through unchanged.
	 */
	private String format(String key) {
		LocalizationContext lc = TagUtil.getLocalizationContext(pageContext);
		ResourceBundle bundle = lc.getResourceBundle();
		String valueString = key;
		try {
			valueString = bundle.getString(valueString);
			return valueString;
		} catch (Exception e) {
		}

		return key;
	}

	/**
	 * Entity-encodes the five characters that are special in quoted attributes; for example, a&b"c
	 * becomes a&amp;b&quot;c. Null is returned as null.
	 */
	private static String escapeAttribute(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
}
