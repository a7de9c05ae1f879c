/*
 * Renders previous/next paging buttons for a list of total records, driven by the request
 * parameters currentIndex (start index of the shown page) and pageSize. doStartTag picks one of
 * two renderers by TagUtil.getJavaScriptDisabledFlag. In the scripted renderer, each button
 * rewrites the currentIndex field of the first form before submit. The other renderer emits a
 * _trsmapping hidden field carrying the new index. Button captions come from the localization
 * bundle through format, and filler is always printed between the two button slots.
 */
package com.melvitix.pe.channel.http.tag;

import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <p>
 * <strong>Title: </strong>IndexPageTag.java<br>
 * <strong>Description: </strong>转页标签<br>
 */
public class IndexPageTag extends TagSupport {
	/**
	 * Record count: a Number, or anything whose toString parses as an int; null counts as 0.
	 */
	private Object total;

	private String filler = "&nbsp;";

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
		boolean jsDisabled = TagUtil.getJavaScriptDisabledFlag(pageContext);

		if (jsDisabled) {
			return doStartTagForXHTMLWithoutJS();
		} else {
			return doStartTagForXHTMLWithJS();
		}
	}

	private int doStartTagForXHTMLWithJS() throws JspException {
		int totalRecord = 0;

		Object tmpObject = total;

		// The total and the parameters are parsed outside the try block, so non-numeric input
		// escapes as NumberFormatException rather than JspException.
		if (tmpObject != null) {
			if (tmpObject instanceof Number) {
				totalRecord = ((Number) tmpObject).intValue();
			} else {
				totalRecord = Integer.parseInt(tmpObject.toString());
			}
		}

		int pageNo = 0;

		String currentIndex = pageContext.getRequest().getParameter(
				"currentIndex");
		if (currentIndex != null)
			pageNo = Integer.parseInt(currentIndex);

		String pageSizeStr = pageContext.getRequest().getParameter(
				"pageSize");
		int pageSize = defaultPageSize;
		if (pageSizeStr != null) {
			pageSize = Integer.parseInt(pageSizeStr);
		}

		try {
			StringBuilder sb = new StringBuilder();
			// Prev appears only when a full page lies before the current start. With pageSize 20,
			// currentIndex 20 gives a Prev that sets 0, while currentIndex 10 gives no Prev.
			if (pageNo >= pageSize) {
				sb.append("<input type=\"submit\" id=\"PrevPage\" name=\"PrevPage\" class=\"button\" value=\"")
				  .append(format("PrevPage"))
				  .append("\" ");

				sb.append("onclick=\"JavaScript: document.forms[0].")
				  .append("currentIndex")
				  .append(".value='");
				
				sb.append(Integer.toString(pageNo - pageSize)).append("' \"");
				
				sb.append(" />");
				
			}

			sb.append(filler);
			
			// Next appears while records remain past this page. With pageSize 20 and total 45,
			// start 20 gets a Next to 40; start 40 gets none, since 60 is not below 45.
			if (pageNo + pageSize < totalRecord) {
				sb.append("<input type=\"submit\" id=\"NextPage\" name=\"NextPage\" class=\"button\" value=\"")
				  .append(format("NextPage"))
				  .append("\" ");

				sb.append("onclick=\"JavaScript: document.forms[0].")
				  .append("currentIndex")
				  .append(".value='");
				
				sb.append(Integer.toString(pageNo + pageSize)).append("' \"");
				
				sb.append(" />");
			}
			
			// Both current values are echoed as hidden fields so the form carries them; the
			// onclick handlers overwrite currentIndex before the submit.
			sb.append("<input type=\"hidden\" id=\"").append("currentIndex").append("\" name=\"")
				.append("currentIndex").append("\" value=\"" + pageNo + "\" />");
			sb.append("<input type=\"hidden\" id=\"").append("pageSize").append("\" name=\"")
				.append("pageSize").append("\" value=\"" + pageSize + "\" />");
			
			pageContext.getOut().print(sb.toString());
		} catch (Exception ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}

		return SKIP_BODY;
	}

	private int doStartTagForXHTMLWithoutJS() throws JspException {
		int totalRecord = 0;

		Object tmpObject = total;

		if (tmpObject != null) {
			if (tmpObject instanceof Number) {
				totalRecord = ((Number) tmpObject).intValue();
			} else {
				totalRecord = Integer.parseInt(tmpObject.toString());
			}
		}

		int pageNo = 0;

		String currentIndex = pageContext.getRequest().getParameter(
				"currentIndex");
		if (currentIndex != null)
			pageNo = Integer.parseInt(currentIndex);

		String pageSizeStr = pageContext.getRequest().getParameter(
				"pageSize");
		int pageSize = defaultPageSize;
		if (pageSizeStr != null) {
			pageSize = Integer.parseInt(pageSizeStr);
		}

		try {
			StringBuilder sb = new StringBuilder();
			if (pageNo >= pageSize) {
				sb.append("<input type=\"submit\" id=\"PrevPage\" name=\"PrevPage\" class=\"button\" value=\"")
				  .append(format("PrevPage"))
				  .append("\" ");
				sb.append(" />");

				// without JavaScript the new index is passed through a _trsmapping field
				sb.append("<input id=\"").append("_trsmapping").append("\" name=\"");
				sb.append("_trsmapping");
				// The field value pairs the button name with currentIndex and the target index,
				// e.g. PrevPage=?(currentIndex,0); for pageSize 20 at start 20.
				sb.append("\" type=\"hidden\" value=\"PrevPage=?(").append("currentIndex").append(",");
				sb.append(Integer.toString(pageNo - pageSize)).append(");");
				sb.append("\" />");
			}

			sb.append(filler);
			
			if (pageNo + pageSize < totalRecord) {
				sb.append("<input type=\"submit\" id=\"NextPage\" name=\"NextPage\" class=\"button\" value=\"")
				  .append(format("NextPage"))
				  .append("\" ");
				
				sb.append(" />");
				
				// When both buttons appear, two _trsmapping inputs share one name and one id, so
				// the form submits both values.
				sb.append("<input id=\"").append("_trsmapping").append("\" name=\"");
				sb.append("_trsmapping");
				sb.append("\" type=\"hidden\" value=\"NextPage=?(").append("currentIndex").append(",");
				sb.append(Integer.toString(pageNo + pageSize)).append(");");
				sb.append("\" />");
			}
			
			// Unlike the scripted variant, no currentIndex field is written here; only pageSize is
			// echoed.
			sb.append("<input type=\"hidden\" id=\"").append("pageSize").append("\" name=\"")
				.append("pageSize").append("\" value=\"" + pageSize + "\" />");
			
			pageContext.getOut().print(sb.toString());
		} catch (Exception ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}

		return SKIP_BODY;
	}

	/**
	 * Looks the key up in the current localization bundle and returns the key itself when the
	 * lookup throws, e.g. for a missing resource.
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

	public Object getTotal() {
		return total;
	}

	public void setTotal(Object total) {
		this.total = total;
	}

	public void setFiller(String filler) {
		this.filler = filler;
	}

	public void setDefaultPageSize(int defaultPageSize) {
		this.defaultPageSize = defaultPageSize;
	}
}
