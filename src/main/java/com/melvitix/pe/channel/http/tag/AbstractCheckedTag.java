/*
 * JSP tag base that prints a marker string, supplied by the subclass's getMode, when the option
 * value given in value is among the field's current values given in name. doStartTag does the
 * comparison and never evaluates the tag body, and doEndTag always lets the rest of the page
 * continue.
 */
package com.melvitix.pe.channel.http.tag;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 这个类产生被用于校验输入HTML控件
 */
public abstract class AbstractCheckedTag extends TagSupport {
    /**
     * Despite its name, this holds the field's current value or values: an array, a List or a
     * single object.
     */
    private Object name;
    private String value;
    public AbstractCheckedTag() {
        super();
    }

	/**
	 * 抽象方法，不同的控件有所不同
	 *
	 * @param xhtml if xhtml-compliant
	 * @return
	 */
	public abstract String getMode(boolean xhtml);

	/**
	 * 产生标签，如果name和value都不为空且name等于或包含value，则打印输出，否则不打印
	 *
	 * @return int see <code>javax.servlet.jsp.tagext.Tag.SKIP_BODY</code>
	 * @throws JspException
	 */
    public int doStartTag() throws JspException {
		boolean checkedFlag = false;
		boolean xhtml = TagUtil.getXHTMLFlag(pageContext);
        Object fieldValues = name;
        String itemValue = value;
        if (fieldValues == null || itemValue == null) {
            // With either side missing nothing is printed and the tag ends quietly.
            return SKIP_BODY;
        }
		// The do/while(false) block lets each matching branch break straight to the print step.
		do
		{
			if (fieldValues.getClass().isArray()) {
				// Array elements of any type are compared by toString().
				int len = Array.getLength(fieldValues);
				for(int i = 0; i < len; i++)
				{
					Object fieldItem = Array.get(fieldValues, i);
					if(fieldItem != null && itemValue.equals(fieldItem.toString()))
					{
						checkedFlag = true;
						break;
					}
				}
				break;
			}
			if (fieldValues instanceof List) {
				// List elements are cast to String, so the list must hold Strings; null elements
				// never match.
				List list = (List) fieldValues;
				Iterator it = list.iterator();
				while(it.hasNext())
				{
					if(itemValue.equals((String)it.next()))
					{
						checkedFlag = true;
						break;
					}
				}
				break;
			}
			// A single value is compared with equals and not by toString, so an Integer 1 does not
			// match "1", unlike array elements.
			if (itemValue.equals(fieldValues)) {
				checkedFlag = true;
				break;
			}
		}while(false);

        if (checkedFlag) {
            try {
                // What is printed depends on the subclass's getMode, given the XHTML flag that
                // TagUtil reads from the page context.
                pageContext.getOut().print(getMode(xhtml));
            } catch (IOException ex) {
                // The resource key is passed as the exception message, with the IOException kept
                // as the cause.
                throw new JspException("pe.http.tag_fail_to_write", ex);
            }
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    public String getValue() {
        return value;
    }

	/**
	 * 这个方法被用来设置需要检验的值
	 *
	 * @param value 需要检验的值
	 */
	public void setValue(String value) {
        this.value = value;
    }

	/**
	 * 返回页面控件的名字
	 *
	 * @return Object
	 */
	public Object getName() {
        return name;
    }

	/**
	 * 设置页面控件的名字
	 *
	 * @param value Object
	 */
	public void setName(Object value) {
        this.name = value;
    }
}
