/*
 * Iterates a JSTL loop over a List produced by a named ListResolver for the current request
 * Context. prepare looks up the resolver, first in the request-level ListResolverPool, which must
 * exist, and then in an optional servlet-level pool. It stores the list's iterator, which hasNext
 * and next then consume. An unknown resolver id or a null list gives zero iterations.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.core.Context;

import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.core.LoopTagSupport;

import org.springframework.context.ApplicationContext;

public class RuleLoopTag extends LoopTagSupport {

    @Override
    protected Object next() throws JspTagException {
        // A null iterator means prepare found no list, so the loop yields nothing.
        if (it == null) {
            return null;
        } else {
            return it.next();
        }
    }

    @Override
    protected boolean hasNext() throws JspTagException {
        if (it == null) {
            return false;
        } else {
            return it.hasNext();
        }
    }

    @Override
    protected void prepare() throws JspTagException {
        ListResolverPool preferredPool = null;
        ListResolverPool sharedPool = null;
        Object inputData = null;
        Object extraData = null;

        // The request's "_PEContext" Context is passed to the resolver unchanged.
        Context context = (Context) pageContext.getRequest()
                .getAttribute("_PEContext");
        boolean xhtml = TagUtil.getXHTMLFlag(pageContext);
        inputData = getInput();
        extraData = getExtra();

        ApplicationContext wc = (ApplicationContext) pageContext
                .getServletContext()
                .getAttribute(
                        Constants.SERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
        // The servlet-level pool is optional and is used only when the request-level pool lacks
        // the id.
        if (wc.containsBean("ListResolverPool")) {
            sharedPool = (ListResolverPool) wc.getBean("ListResolverPool");
        }
        wc = (ApplicationContext) pageContext
                .getRequest()
                .getAttribute(
                        Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
        // A missing request-level pool throws directly, without the wrapping that RuleCheckTag
        // applies.
        if (wc.containsBean("ListResolverPool")) {
        } else {
            throw new JspTagException("pe.pls_define_ListResolverPooll");
        }
        preferredPool = (ListResolverPool) wc.getBean("ListResolverPool");
        List items=null;

        ListResolver resolver = preferredPool
                .getListResolver(listResolverId);
        if (resolver == null && sharedPool != null) {
            resolver = sharedPool.getListResolver(listResolverId);
        }
        // An unknown resolver id in both pools leaves items null, giving an empty loop instead of
        // an error.
        if(resolver != null){
         items = resolver.getList(context, inputData,
                extraData, defaultRuleDef);
        }
        // The iterator is reassigned on every prepare, so reuse of the tag instance starts from
        // the new list.
        if (items == null) {
            it = null;
        } else {
            it = items.iterator();
        }
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public Object getInput() {
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    public String getListResolverId() {
        return listResolverId;
    }

    public void setListResolverId(String listResolverId) {
        this.listResolverId = listResolverId;
    }

    private String listResolverId;

    private Object input;

    private Object extra;

    public void setDefaultRuleDef(String defaultRuleDef) {
        this.defaultRuleDef = defaultRuleDef;
    }

    private String defaultRuleDef;
    /**
     * Set in prepare and advanced by hasNext and next; it is the only state shared between them.
     */
    private Iterator it;

}
