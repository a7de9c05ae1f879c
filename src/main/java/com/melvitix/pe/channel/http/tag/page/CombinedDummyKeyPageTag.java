/*
 * Tracks key-based paging across requests. Request parameters carry the current page number, a
 * comma-separated queue of page keys, and the direction. The tag moves the page number back or
 * forward and adjusts the queue. It fills a DummyKeyPageBean, stored in page scope under var, with
 * prev/next flags and keys. It then writes hidden fields that return this state on the next
 * submit, and when script is enabled, two functions that set the key and direction and submit the
 * first form.
 */
package com.melvitix.pe.channel.http.tag.page;

import com.melvitix.pe.channel.http.tag.TagUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class CombinedDummyKeyPageTag extends TagSupport {

	private String dummyKeyValue;
	private String dummyKeyName;
	private String var = "_DummyKeyPageBean";

	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int doStartTag() throws JspException {
		String dummyKey = null;

		boolean xhtml = TagUtil.getXHTMLFlag(pageContext);
		boolean jsDisabled = TagUtil.getJavaScriptDisabledFlag(pageContext);

		DummyKeyPageBean pageBean = new DummyKeyPageBean();
		pageBean.xhtml = xhtml;
		pageBean.jsDisabled = jsDisabled;
		// The bean is stored before its fields are set; later assignments still show through the
		// same object.
		pageContext.setAttribute(var, pageBean,PageContext.PAGE_SCOPE);
		dummyKey = dummyKeyValue;
		// A blank key counts as absent, so it is never queued.
		if (dummyKey != null && dummyKey.trim().length() == 0) {
			dummyKey = null;
		}

		String dummyKeyQueue = pageContext.getRequest().getParameter(
				"dummyKeyQueue");
		String currentPageNo = pageContext.getRequest().getParameter(
				"currentPageNo");
		int pageNo = 0;
		if (currentPageNo != null) {
			pageNo = Integer.parseInt(currentPageNo);
		}

		LinkedList queue = new LinkedList();
		if (dummyKeyQueue != null) {
			Pattern p = Pattern.compile(",");
			// Pattern.split drops trailing empty strings, so the trailing comma written below does
			// not add an empty key: "a,b," gives [a, b].
			String[] result = p.split(dummyKeyQueue);
			for (int i = 0; i < result.length; i++) {
				queue.add(result[i]);
			}
		}
		
		 // The page moves back when a PrevPage parameter is present or _PageDirection is "U", the
		 // value set by pe_prevDummyKeyPage.
		 String prevPage = pageContext.getRequest().getParameter("PrevPage");
        if (prevPage == null) {
            String pageDirection = pageContext.getRequest().getParameter("_PageDirection");
            if (pageDirection != null && pageDirection.equals("U")) {
                prevPage ="prevPage";
            }
        }
		
		// Going back drops the newest key when the page number is within the queue; going forward
		// appends the current key.
		if (prevPage != null) {
			if (pageNo <= queue.size()) {
				queue.removeLast();
			}
		 
			pageNo--;
		} else {
			pageNo++;
			if (dummyKey != null) {
				queue.add(dummyKey);
			}
		}

		pageBean.pageNo = pageNo;
		pageBean.dummyKeyName = dummyKeyName;

		try {
			int queueSize = queue.size();
			StringBuilder sb = new StringBuilder();
			if (pageNo > 1) {
				String prevDummyKey = null;

				// The previous page's key sits two places before the current page's slot. On page
				// 3 that is index 0. On page 2 the index is -1, so prevDummyKey stays null while
				// prev is still enabled.
				int index = (pageNo - 1) - 2;
				if (index >= 0) {
					prevDummyKey = (String) queue.get(index);
				}
				pageBean.prevPageEnable = true;
				pageBean.prevDummyKey = prevDummyKey;
			}

			// On a first request with no parameters and key k1, pageNo becomes 1 and the queue
			// [k1], so next is enabled with key k1.
			if (pageNo <= queueSize) {
				pageBean.nextPageEnable = true;
				String nextDummyKey = (String) queue.get(pageNo - 1);
				pageBean.nextDummyKey = nextDummyKey;
			}
			
			
			sb.append("<input type=\"hidden\" id=\"currentPageNo\" name=\"currentPageNo\" value=\""+pageNo+"\" />");
			StringBuilder sb2 = new StringBuilder();
			// Every key is followed by a comma, so the queue round-trips through split.
			for(Iterator it=queue.iterator(); it.hasNext();){
				sb2.append(it.next()).append(",");
			}
			// the queue comes from the request, so it is escaped before being written into the attribute
			String escapedQueue = sb2.toString().replace("&", "&amp;").replace("\"", "&quot;")
					.replace("<", "&lt;").replace(">", "&gt;");
			sb.append("<input type=\"hidden\" id=\"dummyKeyQueue\" name=\"dummyKeyQueue\" value=\"").append(escapedQueue).append("\" />");
			// Written empty; the script functions fill it with the key before submitting.
			sb.append("<input type=\"hidden\" id=\"").append(dummyKeyName).append("\" name=\"").append(dummyKeyName).append("\" />");
			sb.append("<input type=\"hidden\" id=\"").append("_PageDirection").append("\" name=\"").append("_PageDirection").append("\" />");
			
			
			// Both functions target document.forms[0] and set _PageDirection to 'U' or 'D' before
			// submitting.
			if (!jsDisabled) {

				sb.append("\r\n<script language=\"JavaScript\"> ");
				sb.append("function  pe_prevDummyKeyPage(key) {");
				sb.append("document.forms[0].");
				sb.append(dummyKeyName);
				sb.append(".value = key;");
				sb.append("document.forms[0].");
                sb.append("_PageDirection");
                sb.append(".value = 'U';");
				sb.append("document.forms[0].submit(); }");
				sb.append("function  pe_nextDummyKeyPage(key) {");
				sb.append("document.forms[0].");
				sb.append(dummyKeyName);
				sb.append(".value = key;document.forms[0].");
				sb.append("_PageDirection");
                sb.append(".value = 'D';");
				sb.append("document.forms[0].submit(); }");
				sb.append(" </script> ");
			}
			
			
			pageContext.getOut().print(sb.toString());
		} catch (Exception ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
		return SKIP_BODY;
	}

	public void setDummyKeyName(String dummyKeyName) {
		this.dummyKeyName = dummyKeyName;
	}

	public void setDummyKeyValue(String dummyKeyValue) {
		this.dummyKeyValue = dummyKeyValue;
	}

	public void setVar(String var) {
		this.var = var;
	}

}
