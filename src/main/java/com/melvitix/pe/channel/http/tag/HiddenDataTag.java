/*
 * Turns the request attribute "_dataMap" into an entry of the session's hidden-data queue and
 * writes that entry's unique id into the page. The id goes out either as a hidden form field or as
 * a name=value query fragment. doEndTag does all the work. It passes the map through
 * ConfigUtils.removeForbiddenParams and wraps it with transactionId in a HiddenDataElement. It
 * then adds the element through the HiddenDataQueueManager singleton and prints the id the element
 * reports. When the map or the session queue is absent, nothing is written.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.channel.http.ConfigUtils;
import com.melvitix.pe.channel.http.support.HiddenDataElement;
import com.melvitix.pe.channel.http.support.HiddenDataQueue;
import com.melvitix.pe.channel.http.support.HiddenDataQueueManager;

import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 用于初始化界面,生成一个唯一的表示输入数据的ID
 */
public class HiddenDataTag extends TagSupport {
	private static final Log logger = LogFactory.getLog(HiddenDataTag.class);

	/**
	 * Field or parameter name printed in front of the id; it is "_dataMapKey" unless the page sets
	 * it.
	 */
	protected String name = "_dataMapKey";

	private boolean withInputTag = true;

	private String transactionId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	public int doEndTag() throws JspException {
		String stream = "";

		boolean xhtml = TagUtil.getXHTMLFlag(pageContext);
		
		Map saveItem = (Map) pageContext.getRequest().getAttribute(
				"_dataMap");

		// Without a data map the tag writes nothing and lets the page continue.
		if (saveItem == null) {
			return EVAL_PAGE;
		}

		ConfigUtils.removeForbiddenParams(saveItem);

		HiddenDataQueueManager queueManager = HiddenDataQueueManager
				.getSingleton();
		
		HiddenDataQueue queue = queueManager.queryQueue(pageContext.getSession());
		
		if (queue != null) {
			HiddenDataElement e = new HiddenDataElement(null);
			
			e.setTransactionId(transactionId);
			
			e.setDataMap(saveItem);
			
			queueManager.addToQueue(queue, e);
			
			// The printed value is the element's unique id, read after the element has been added
			// to the queue.
			stream = e.getUniqueId();
			
			JspWriter w = pageContext.getOut();

			try {
				if (withInputTag) {
					if (xhtml) {
						w.print("<input type=\"hidden\" id=\"");
						w.print(this.getName());
						w.print("\" name=\"");
						w.print(this.getName());
						w.print("\" value=\"");
						w.print(stream);
						w.print("\" />");
					} else {
						w.print("<input type=\"hidden\" name=\"");
						w.print(this.getName());
						w.print("\" value=\"");
						w.print(stream);
						w.print("\" >");
					}
				}
				else {
					// With withInputTag false the output is only a query fragment such as
					// _dataMapKey=<id>, with no leading ? or &. The id is URL-encoded using the
					// 8859_1 charset name.
					w.print(this.getName());
					w.print("=");
					w.print(URLEncoder.encode(stream, "8859_1"));
				}
			} catch (Exception e1) {
				// Write and encoding failures are only logged, so the page still renders, just
				// without the id.
				if (logger.isErrorEnabled())
					logger.error(e1.getMessage(), e1);
			}
		} else if (logger.isDebugEnabled()) {
			logger.debug("queue is null:" + saveItem);
		}

		return EVAL_PAGE;
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		return EVAL_BODY_INCLUDE;
	}

	public void setUsingSession(boolean usingSession) {
		// this attribute is ignored
	}

	public boolean isWithInputTag() {
		return withInputTag;
	}

	public void setWithInputTag(boolean withInputTag) {
		this.withInputTag = withInputTag;
	}

	/**
	 * @param transactionId
	 *            The transactionId to set.
	 */
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

}
