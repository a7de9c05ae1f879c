/*
 * Prints the record count of the PageBean found in page scope under var, with no markup. A missing
 * bean or a write failure, caught as any exception, is rethrown as a JspException.
 */
package com.melvitix.pe.channel.http.tag.page;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class RecordNumberTag extends TagSupport {
  private String var = "_PageBean";

  public int doEndTag() throws JspException {
    return EVAL_PAGE;
  }

  public int doStartTag() throws JspException {
    try {
      PageBean pageBean = 
        (PageBean)this.pageContext.getAttribute(this.var, PageContext.PAGE_SCOPE);
      this.pageContext.getOut().print(pageBean.getRecordNumber());
    } catch (Exception ex) {
      throw new JspException("pe.http.tag_fail_to_write", ex);
    }
    return SKIP_BODY;
  }

  public void setVar(String var) {
    this.var = var;
  }
}
