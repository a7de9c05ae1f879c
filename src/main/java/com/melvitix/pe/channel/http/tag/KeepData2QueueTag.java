/*
 * Saves selected request data into a per-session map of named lists, kept under the session
 * attribute "_SavedQueues"; each list index is a navigation level. In normal mode doStartTag
 * stores the chosen request attributes, the constants and the optional trsName at index level,
 * then clears every deeper level. In reset mode it only clears that level and deeper levels of an
 * existing list. With generateReqData it also writes hidden fields naming the queue and the level.
 */
package com.melvitix.pe.channel.http.tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * <strong>Title: </strong>KeepData2QueueTag.java<br>
 * <strong>Description: </strong>保存数据到Queue标签<br>
 */
public class KeepData2QueueTag extends TagSupport {
	private static final Log logger = LogFactory.getLog(KeepData2QueueTag.class);

	public static final String DEFAULT_QUEUENAME = "PageRoot";

	public static final String GOBACK_TRS_NAME = "_GobackTrsName";

	private String queueName = DEFAULT_QUEUENAME;

	private String trsName;

	private int level = 0;

	private String[] fields;
	
	private boolean reset = false;
	
	private boolean generateReqData = false;
	
	private String skipFields = "currentIndex";
	
	private Map constants;
	
	/**
	 * Matches key=value; pairs: a key of one or more characters other than = and ;, a possibly
	 * empty value, and a required trailing semicolon.
	 */
	private static Pattern pattern = Pattern.compile("([^=;]{1,})=([^=;]{0,});");

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException {
		HttpSession session = pageContext.getSession();
		if (session == null) {
			return SKIP_BODY;
		}

		// Locking on the session object serializes concurrent requests that read or grow the same
		// saved lists.
		synchronized (session) {
			Map queueMap = (Map) session.getAttribute("_SavedQueues");
			if (queueMap == null) {
				// Reset never creates a map or a list; it returns when there is nothing to clear.
				if (reset) {
					return SKIP_BODY;
				}

				queueMap = new HashMap();

				session.setAttribute("_SavedQueues", queueMap);
			}

			List queue = (List) queueMap.get(queueName);
			if (queue == null) {
				if (reset) {
					return SKIP_BODY;
				}

				queue = new ArrayList();

				queueMap.put(queueName, queue);
			}

			if (reset && queue.size() < (level + 1)) {
				return SKIP_BODY;
			}
			
			// Levels must be filled in order: with a list of size 2, level 2 is allowed but level
			// 3 throws.
			if (queue.size() < level) {
				throw new JspException("invalid_queue_size");
			}
			// pad the queue so that index "level" exists
			while (queue.size() < (level + 1)) {
				queue.add(null);
			}

			if (reset) {
				for (int i = level; i < queue.size(); i++) {
					queue.set(i, null);
				}
			}
			else {
				// fields must have been set through setFieldList, since it is read here without a
				// null check; attributes that are null are left out.
				Map item = new HashMap();
				
				if (trsName != null) {
					item.put(GOBACK_TRS_NAME, trsName);
				}

				Object value;
				for (int i = 0; i < fields.length; i++) {
					value = pageContext.getAttribute(fields[i],
							PageContext.REQUEST_SCOPE);
					
					if (value != null) {
						item.put(fields[i], value);
					}
				}
				
				if (constants != null) {
					// putAll runs last, so a constant overrides a request attribute of the same
					// name.
					item.putAll(constants);
				}
				
				queue.set(level, item);

				// Saving level 1 in a list of size 3 leaves index 2 null, dropping data stored for
				// deeper levels.
				for (int i = level + 1; i < queue.size(); i++) {
					queue.set(i, null);
				}
				
				if (generateReqData) {
					StringBuilder sb = new StringBuilder();

					sb.append("<input type=\"hidden\" id=\"").append("_RestoreFromQueue").append("\" name=\"")
						.append("_RestoreFromQueue").append("\" value=\"true\"/>");
					
					sb.append("<input type=\"hidden\" id=\"").append("_SkipFields").append("\" name=\"")
						.append("_SkipFields").append("\" value=\"").append(skipFields).append("\"/>");

					sb.append("<input type=\"hidden\" id=\"").append("_QueueName").append("\" name=\"")
						.append("_QueueName").append("\" value=\"").append(queueName).append("\"/>");
					
					sb.append("<input type=\"hidden\" id=\"").append("_QueueLevel").append("\" name=\"")
						.append("_QueueLevel").append("\" value=\"").append(level).append("\"/>");
					
					JspWriter w = pageContext.getOut();

					try {
						w.print(sb);
					} catch (Exception e) {
						if (logger.isErrorEnabled())
							logger.error(e.getMessage(), e);
					}
				}
			}
		}

		return SKIP_BODY;
	}

	public void setFieldList(String fieldList) {
		this.fields = fieldList.split(",");
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setTrsName(String trsName) {
		this.trsName = trsName;
	}

	public void setReset(boolean reset) {
		this.reset = reset;
	}
	
	/**
	 * Each call rebuilds the constants map: "a=1;b=;" gives {a=1, b=""}, while a final pair
	 * without ";" is ignored.
	 */
	public void setConstants(String text) {
		Matcher matcher = pattern.matcher(text);
		
		constants = new HashMap();
		
		while (matcher.find()) {
			constants.put(matcher.group(1), matcher.group(2));
		}
	}

	public void setSkipFields(String skipFields) {
		this.skipFields = skipFields;
	}

	public void setGenerateReqData(boolean generateReqData) {
		this.generateReqData = generateReqData;
	}

}
