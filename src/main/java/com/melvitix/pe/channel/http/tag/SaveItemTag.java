/*
 * Evaluates the tag's name and value attributes as JSTL expressions when the tag starts and passes
 * the resulting pair to the nearest enclosing SaveTag. The tag's body is always skipped, and a
 * pair is added only when both expressions give non-null results.
 */
package com.melvitix.pe.channel.http.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;
import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

public class SaveItemTag extends TagSupport {
	protected String name;

	protected String value;

	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspException {
		Object value = null;
		String key = null;

		try {
			value = ExpressionUtil.evalNotNull("SaveItem", "value",
					this.value, Object.class, this, pageContext);

			key = (String) ExpressionUtil.evalNotNull("SaveItem", "name",
					this.name, String.class, this, pageContext);
		} catch (NullAttributeException e) {
			value = null;
		}

		if (value != null && key != null) {
			// The tag must be nested inside a SaveTag, since findSaveTag returns null when no
			// ancestor matches.
			Tag saveTag = (SaveTag) findSaveTag();
			((SaveTag) saveTag).addItem(key, value);
		}

		return SKIP_BODY;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	private Tag findSaveTag() {
		Tag t = this;
		// The do-while moves up before it tests, so this tag itself is never returned. It stops at
		// the first SaveTag ancestor or at null past the top.
		do {
			t = t.getParent();
		} while (t != null && (!(t instanceof SaveTag)));

		return t;
	}
}
