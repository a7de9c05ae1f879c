/*
 * Runs a Loader and exposes what it returns to the page as the variable named by var. The Loader
 * comes either from a new instance of the class named in the "class" attribute, loaded through the
 * request's class loader, or from a bean found by id in the transaction and main Spring contexts.
 * Its load receives the request's "_PEContext" object.
 */
package com.melvitix.pe.channel.http.tag.ext;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 加载后台产生的对象和变量. var=变量名 bean=预先定义的bean class=Loader类名
 * 
 * 
 */
public class LoadTag extends BaseTag {

	private static final Logger fLogger = LoggerFactory.getLogger(LoadTag.class);

	private String var;
	private String bean;
	private String classname;

	public void setVar(String var) {
		super.checkForContent("var", var);
		this.var = var;
	}

	public void setBean(String bean) {
		this.bean = bean;
	}

	/**
	 * Backs the tag's "class" attribute.
	 */
	public void setClass(String classname) {
		this.classname = classname;
	}

	@Override
	protected void crossCheckAttributes() {
		// Exactly one of bean and class must have text; blank or whitespace-only strings count as
		// unset.
		if (StringUtils.hasText(bean) && StringUtils.hasText(classname)) {
			throw new IllegalArgumentException("cannot set both bean and class");
		}
		if (!StringUtils.hasText(bean) && !StringUtils.hasText(classname)) {
			throw new IllegalArgumentException("required either bean or class");
		}

	}

	@Override
	protected void performTag() throws JspException, IOException {

		Loader loader = null;
		// A class name takes precedence and creates a new Loader on every tag run.
		if (StringUtils.hasText(classname)) {
			loader = BeanFinder.createObject(classname, Loader.class, getRequest());
		} else {
			// Throws ClassCastException when a bean with this id exists but is not a Loader.
			loader = BeanFinder.findBean(getRequest(), bean, Loader.class);
			
			if (loader == null)
				throw new JspException("bean '" + bean + "'not found:");
		}

		Object obj = loader.load(BeanFinder.getCtx(getRequest()));

		// A null result leaves var unset.
		if (obj != null) {
			// The two-argument setAttribute stores the object in page scope.
			getJspContext().setAttribute(var, obj);
			
			if (fLogger.isTraceEnabled())
				fLogger.trace("loaded object as '" + var + "' by " + ((classname == null) ? "bean " + bean : classname));

		}

	}
}
