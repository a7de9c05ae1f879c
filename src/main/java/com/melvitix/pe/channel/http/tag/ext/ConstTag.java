/*
 * Custom tag that loads the constant list named by name through BeanFinder.getConsts and exposes
 * the value-to-label map as the JSP attribute var, optionally led by a prepend entry under the
 * empty key.
 */
package com.melvitix.pe.channel.http.tag.ext;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加入字典数据. var=变量名 name=字典名,如TX_CODE, TX_STATUS prepend=若设置,则加入键为空串的首项
 * 
 * 
 */
public class ConstTag extends BaseTag {

	private static final Logger fLogger = LoggerFactory.getLogger(ConstTag.class);

	private String var;
	private String name;

	private String prepend;

	/**
	 * Blank values are rejected with IllegalArgumentException when the attribute is set.
	 */
	public void setVar(String var) {
		super.checkForContent("var", var);
		this.var = var;
	}

	public void setName(String name) {
		super.checkForContent("name", name);
		this.name = name;
	}

	public void setPrepend(String prepend) {
		this.prepend = prepend;
	}

	@Override
	protected void performTag() throws JspException, IOException {

		Object cons = BeanFinder.getConsts(getRequest(), name, prepend);
		// When neither context has a constantsMap bean, var is left unset.
		if (cons != null) {
			getJspContext().setAttribute(var, cons);
			if (fLogger.isTraceEnabled())
				fLogger.trace("loaded const '" + name + "' as '" + var + "'");

		}

	}
}
