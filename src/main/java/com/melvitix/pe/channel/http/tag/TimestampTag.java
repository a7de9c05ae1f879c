/*
 * Prints the current time in epoch milliseconds into the page. It also stores the same value as a
 * Long page attribute under VAR_NAME, so later code on the page reads exactly the number that was
 * printed.
 */
package com.melvitix.pe.channel.http.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 将当前时间戳输出到当前页面，并放置到页面属性中
 */
public class TimestampTag extends TagSupport {
    public static final String VAR_NAME = "_PE_TIMESTAMP";

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    public int doStartTag() throws JspException {
        try {
            long time = System.currentTimeMillis();
            pageContext.getOut().print(time);
            pageContext.setAttribute(VAR_NAME, Long.valueOf(time), PageContext.PAGE_SCOPE);
        } catch (IOException ex) {
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }
        return SKIP_BODY;
    }

}
