/*
 * Pushes value onto a stack kept in request scope under name. PopTag reads these values back in
 * reverse order.
 */
package com.melvitix.pe.channel.http.tag;

import java.util.Stack;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

// 把符合save标记条件的属性的放到堆栈中去，用于绑定后自定义标记传递参数的用处。
public class PushTag extends TagSupport {

    protected String name = null;

    protected Object value;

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
        // 获取stack对象
        Object object = value;
        // The stack is held in request scope, so all pushes under one name during a request share
        // it.
        Stack stack = (Stack) pageContext.getAttribute(getName(), PageContext.REQUEST_SCOPE);
        // The first push for a name creates the stack.
        if (stack == null) {
            stack = new Stack();
        }
        // 向堆栈中存放参数和值
        stack.push(object);
        // 放入request域中去
        pageContext.setAttribute(getName(), stack, PageContext.REQUEST_SCOPE);
        // The tag body is never evaluated.
        return SKIP_BODY;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
