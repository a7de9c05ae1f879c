/*
 * Prints localized messages for a key or an array of keys, optionally prefixed with nameSpace,
 * using the page's localization bundle.
 */
package com.melvitix.pe.channel.http.tag;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.TagSupport;

public class MessageTag extends TagSupport {
	private Object key;
	private String nameSpace;

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException {
		Object keyValues = null;
		String nameSpace = null;
		
		boolean xhtml = TagUtil.getXHTMLFlag(pageContext);

		try {
			keyValues = getKey();

			// A null key prints nothing.
			if (keyValues == null) {
				return SKIP_BODY;
			}

			nameSpace = getNameSpace();

			// Each array element gets its own lookup followed by a line break, <br/> in XHTML and
			// <BR> otherwise; a single key gets no break.
			if (keyValues.getClass().isArray()) {
				Object[] items = (Object[]) keyValues;
				
				for (int i = 0; i < items.length; i++) {
					pageContext.getOut().print(format(nameSpace, items[i]));
					
					if (xhtml) {
						pageContext.getOut().print("<br/>");
					}
					else {
						pageContext.getOut().print("<BR>");
					}
				}
			} else {
				pageContext.getOut().print(format(nameSpace, keyValues));
			}
		} catch (IOException ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}

		return SKIP_BODY;
	}

	private String format(String nameSpace, Object value) {
		LocalizationContext lc = TagUtil.getLocalizationContext(pageContext);
		ResourceBundle bundle = lc.getResourceBundle();

		String valueString = value.toString();

		if (nameSpace != null) {
			valueString = nameSpace + "." + valueString;
		}

		// Found texts are printed as the bundle holds them; only the fallback after a failed
		// lookup is escaped. For example, key "x" with nameSpace "n" misses "n.x" and prints "x"
		// without the prefix.
		try {
			valueString = bundle.getString(valueString);
		} catch (Exception e) {
			if (nameSpace != null)
				return TagUtil.escapeXml(value.toString());
			return TagUtil.escapeXml(valueString);
		}

		return valueString;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}
}
