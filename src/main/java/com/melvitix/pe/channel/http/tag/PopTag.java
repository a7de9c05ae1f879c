/*
 * Takes the value on top of a request-scope stack named by name and exposes it in page scope under
 * var. PushTag builds that stack, so a push for the same name must come earlier in the request.
 * Values come back last-in, first-out.
 */
package com.melvitix.pe.channel.http.tag;

import java.util.Stack;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

// 绑定设置该标记中符合save标记条件的属性的数值，此类似标记之间可实现属性的PUSH，POP自定义标记传递。
public class PopTag extends TagSupport {

    protected String name = null;

    protected String var = null;

    public String getName() {
        return (this.name);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    @Override
    public int doStartTag() throws JspException {
        // 从request域中提取设置好的stack对象
        Stack stack = (Stack) pageContext.getAttribute(getName(),
                PageContext.REQUEST_SCOPE);
        // 从stack中提取value对象
        Object object = stack.pop();
        // A null popped value is dropped, so any page attribute already under var keeps its old
        // value.
        if (object != null) {
            // 把取出的value对象,以var为名存放到page域中。
            pageContext.setAttribute(var, object, PageContext.PAGE_SCOPE);
        }
        // The tag body is never evaluated.
        return SKIP_BODY;
    }

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }
}
