/*
 * Prints the page number from the DummyKeyPageBean found in page scope under var, a name setVar
 * can change. A missing bean raises NullPointerException inside the try block, so it surfaces as a
 * JspException. The tag never evaluates its body.
 */
package com.melvitix.pe.channel.http.tag.page;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class DummyKeyPageNoTag extends TagSupport {
    private String var = "_DummyKeyPageBean";

    @Override
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    @Override
    public int doStartTag() throws JspException {
        JspWriter out = null;

        try {
            DummyKeyPageBean pageBean = (DummyKeyPageBean) pageContext.getAttribute(var, PageContext.PAGE_SCOPE);

            out = pageContext.getOut();
            out.print(pageBean.getPageNo());
        } catch (Exception ex) {
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }

        return SKIP_BODY;
    }

    public void setVar(String varName) {
        this.var = varName;
    }
}
