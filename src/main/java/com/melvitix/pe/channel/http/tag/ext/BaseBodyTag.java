package com.melvitix.pe.channel.http.tag.ext;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspFragment;

/**
 * Base of tags that rewrite their evaluated body: the subclass turns the body text into the
 * text that is emitted.
 */
public abstract class BaseBodyTag extends BaseTag {

	/**
	 * Returns the text to write in place of the given body text.
	 */
	protected abstract String getEmittedText(String aOriginalBody) throws JspException;

	/**
	 * The body evaluated now (each call evaluates it again); empty when the tag has no body.
	 */
	protected String getBody() throws JspException, IOException {
		JspFragment body = getJspBody();
		if (body == null) {
			return "";
		}
		StringWriter out = new StringWriter();
		body.invoke(out);
		return out.toString();
	}
}
