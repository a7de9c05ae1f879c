/*
 * Renders a "first page" control, an input button (type 1) or an anchor (type 2), from the
 * PageBean an earlier paging tag placed in page scope under var. The target index is 0 in every
 * output, and the control is active only when the bean's page number is above 1. doStartTag prints
 * a hint if the bean is missing. It skips output on the first page when hidden is set, and
 * otherwise chooses the script-driven or script-free rendering by jsDisabled. Labels go through
 * format, and bean-supplied names go through escapeAttribute.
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

/**
 * 
 * 标签TopPage
 * 
 */
public class TopPageTag extends TagSupport {
	private static final Log logger = LogFactory.getLog(TopPageTag.class);

	/**
	 * 默认值，当未指定pageBean名称时被使用
	 */
	private String var = "_PageBean";

	/**
	 * 类型，1为按钮，2为链接
	 */
	private int type = 0;

	/**
	 * 插入标签属性
	 */
	private String insertContent = "";

	/**
	 * 标签的显示值
	 */
	private String value = "\u9996 \u9875";

	/**
	 * When true, the control is omitted while the page number is 1 or below, rather than drawn
	 * disabled.
	 */
	private boolean hidden = false;

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException {
		// 根据var指定的名称从页面范围取出PageBean对象
		PageBean pageBean = (PageBean) (this.pageContext.getAttribute(this.var,PageContext.PAGE_SCOPE));
		if (pageBean == null) {
			// 页面中未先定义分页标签时输出提示
			try {
				this.pageContext.getOut().print("pls define combinedPage Tag before:" + this.getClass().getName());
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
			return SKIP_BODY;
		}

		// 如果当前已是首页，且选择了隐藏选项，则跳过该标签
		if ((pageBean.getPageNo() <= 1) && (this.hidden)) {
			return SKIP_BODY;
		}

		// 如果禁用了JS，则使用另外一种方式输出
		if (pageBean.jsDisabled) {
			return doStartTagWithoutJS(pageBean);
		}

		return doStartTagForDefault(pageBean);
	}

	/**
	 * On pages above 1, the click calls pe_changePage plus the bean's scriptSuffix with index 0.
	 * Otherwise the bare disabled keyword is written, whatever the bean's xhtml setting.
	 */
	@SuppressWarnings("deprecation")
	private int doStartTagForDefault(PageBean pageBean) throws JspException {
		try {
			StringBuilder sb = new StringBuilder();
			if (this.type == 1) { // by button
				sb.append("<input ");
				sb.append(this.insertContent);
				sb.append("type='button' ");
				sb.append("id='TopPage' ");
				sb.append("name='TopPage' ");
				sb.append("value='");
				sb.append(format(this.value));
				sb.append("' ");
			} else if (this.type == 2) { // by link
				sb.append("<a href=\"javascript:void(0);\" ");
				sb.append(this.insertContent);
			}

			sb.append(" ");
			if (pageBean.getPageNo() > 1) {
				sb.append("onClick=\"pe_changePage").append(pageBean.scriptSuffix).append("(this,");
				// The first page is index 0 here, while getPageNo treats 1 or below as the first
				// page; for example, on page 3 the call is pe_changePage(this,0) when the suffix
				// is empty.
				sb.append(0);
				sb.append(")\"");
			} else {
				sb.append("disabled");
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
	 * The submit button carries its target in a hidden _trsmapping field. The link is a real href
	 * with the page field set to 0 and the record total passed along.
	 */
	private int doStartTagWithoutJS(PageBean pageBean) throws JspException {
		try {
			StringBuilder sb = new StringBuilder();
			if (this.type == 1) { // by button
				sb.append("<input ");
				sb.append(this.insertContent);
				sb.append("type='submit' ");
				sb.append("id='TopPage' ");
				sb.append("name='TopPage' ");
				sb.append("value='");
				sb.append(format(this.value));
				sb.append("' ");

				sb.append(" ");
				if (pageBean.getPageNo() > 1) {
					// Example: action list and field pageNo give the hidden value
					// TopPage=list?(pageNo,0); with a null action, that part is empty, giving
					// TopPage=?(pageNo,0);
					StringBuilder sb2 = new StringBuilder();
					/** 附加跳转映射的隐藏域 */
					sb2.append("<input id=\"")
					.append("_trsmapping")
							.append("\" name=\"")
							.append("_trsmapping")
							.append("\" type=\"hidden\" value=\"TopPage=")
							.append(pageBean.getAction() == null ? "" : escapeAttribute(pageBean.getAction()))
							.append("?(")
							.append(escapeAttribute(pageBean.getHiddenFieldName()))
							.append(",")
							.append(0).append(");\" />");
					// Printed at once, so the hidden field comes before the button in the output.
					this.pageContext.getOut().print(sb2.toString());
				} else {
					sb.append("disabled=\"disabled\"");
				}
				sb.append(" ");
				sb.append("/>");
			} else if (this.type == 2) { // by link
				sb.append("<a href=\"");
				// Example: action list, field pageNo, total field total and 57 records give the
				// href list.do?pageNo=0&total=57. Without an action, the href starts at the
				// question mark.
				if (pageBean.getAction() != null) {
					sb.append(escapeAttribute(pageBean.getAction()));
					sb.append(".do");
				}
				sb.append("?");
				sb.append(escapeAttribute(pageBean.getHiddenFieldName()));
				sb.append("=").append(0);
				sb.append("&");
				sb.append(escapeAttribute(pageBean.getHiddenTotalFieldName()));
				sb.append("=").append(pageBean.getRecordNumber());
				// The query string follows the total value directly, so it must supply its own
				// leading separator.
				if (pageBean.getQueryString() != null)
					sb.append(escapeAttribute(pageBean.getQueryString()));
				sb.append("\" ");
				sb.append(this.insertContent);
				sb.append(" ");
				// When active, the link carries both the href and the same pe_changePage onClick
				// call as the script path.
				if (pageBean.getPageNo() > 1) {
					sb.append("onClick=\"pe_changePage").append(
							pageBean.scriptSuffix).append("(this,");
					sb.append(0);
					sb.append(")\"");
				} else {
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
	 * Reads the key from the bundle of the current localization context; any failure, such as a
	 * missing key, returns the key itself, so literal labels still display.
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
	 * Encodes &, <, >, double quote and single quote as entities, so a value cannot close the
	 * quoted attribute it sits in. Null input returns null.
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
