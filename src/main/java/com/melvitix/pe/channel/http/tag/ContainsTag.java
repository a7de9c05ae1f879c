package com.melvitix.pe.channel.http.tag;

import java.util.Collection;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.core.ConditionalTagSupport;

/**
 * Collection containing判断标签。
 * 
 *
 */
public class ContainsTag extends ConditionalTagSupport {

	/**
	 * 要查找的元素
	 */
	private String contains;

	/**
	 * collection类型的要判断的对象
	 */
	private Object value;

	/**
	 *
	 * 构造函数。
	 */
	public ContainsTag() {
		super();
	}

	/**
	 * @return true 包含,false 不包含
	 * @throws JspTagException 如果取值发生错误
	 * @see javax.servlet.jsp.jstl.core.ConditionalTagSupport#condition()
	 */
	protected boolean condition() throws JspTagException {

		Object value = null;

		value = getValue();

		if (value == null) {
			return false;
		}

		try {
			return ((Collection) value).contains(this.contains);
		} catch (Exception e) {
			throw new JspTagException(e.getMessage());
		}
	}

	/**
	 * 获取其属性的值
	 * 
	 * @return Object
	 */
	public Object getValue() {
        return value;
    }

    /**
     * setter方法。
     * @param string - Object
     */
    public void setValue(Object string) {
        value = string;
    }
    
    /**
     * 设置要查找的元素
     * @param string - String
     */
    public void setContains(String string) {
        this.contains =string;
    }

}
