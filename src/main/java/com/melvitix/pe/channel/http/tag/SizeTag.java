package com.melvitix.pe.channel.http.tag;

import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 将集合的大小输出到当前页面
 * 
 */
public class SizeTag extends TagSupport {
	/**
	 * Logs write failures; they are not rethrown.
	 */
	private static final Log logger = LogFactory.getLog(SizeTag.class);

	/**
	 * Holds the value itself, not a name to look up. Only a java.util.Collection produces output.
	 */
	protected Object name;

	/**
	 * Default constructor
	 */
	public SizeTag() {
	}

	// ------------------------------------------------- implements Interfaces

	/**
	 * End tag <code>SizeTag</code>.
	 * 
	 * @return javax.servlet.jsp.tagext.Tag.EVAL_PAGE
	 */
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * Initialize tag and start process.
	 * 
	 * @return Returns javax.servlet.jsp.tagext.Tag.SKIP_BODY
	 * @throws javax.servlet.jsp.JspException
	 *             if an JSP Exception occur.
	 */
	public int doStartTag() throws JspException {
		// A null value writes nothing. So does anything that is not a Collection, such as an array
		// or a Map.
		if (name == null) {
			return SKIP_BODY;
		}

		if (name instanceof java.util.Collection) {
			Collection collection = (Collection) name;

			// 将集合的大小值输出
			JspWriter w = pageContext.getOut();
			// A failed write is only logged, so the page keeps rendering without the size.
			try {
				w.print(collection.size());
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return SKIP_BODY;
	}

	/**
	 * @return Returns the name.
	 */
	public Object getName() {
		return name;
	}

	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(Object name) {
		this.name = name;
	}
}
