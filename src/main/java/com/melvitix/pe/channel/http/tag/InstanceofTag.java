/*
 * Conditional tag whose body is shown when value is an instance of the class named by className,
 * which is loaded with Class.forName.
 */
package com.melvitix.pe.channel.http.tag;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.core.ConditionalTagSupport;

/**
 * <p>
 * <strong>Title: </strong>InstanceofTag.java<br>
 * <strong>Description: </strong>判断value是否为指定类实例的条件tag<br>
 */
public class InstanceofTag extends ConditionalTagSupport {
	private String className;
	
	private Object value;
	
	protected boolean condition() throws JspTagException {
		Object tempValue = null;
		
		tempValue = getValue();
		
		// A null value counts as a match, so the body is shown.
		if (tempValue == null) {
			return true;
		}
		
		try {
			return Class.forName(getClassName()).isInstance(tempValue);
		}
		catch (Exception e) {
			// Any lookup failure, such as an unknown class name, is rethrown carrying only its
			// message.
			throw new JspTagException(e.getMessage());
		}
	}

	/**
	 * @return Returns the className.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className The className to set.
	 */
	public void setClassName(String className) {
		this.className = className;
	}
	
	public Object getValue() {
		return value;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
}
