/*
 * Prints a message produced by a MsgResolver onto the JSP page. doStartTag reads the input and
 * extra attributes and looks up the resolver by msgResolverId. It searches the pool bean of the
 * request's application context first, then the servlet context's pool. It asks that resolver for
 * a message, passing the "_PEContext" request attribute. A null message lets the tag body render
 * instead; otherwise the message is printed, translated through format when the resolver asks for
 * conversion, and the body is skipped.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.context.ApplicationContext;

/**
 * 通过 MsgResolverPool 中 msgResolverId 对应的 MsgResolver 取得消息并输出到页面，
 * 如果 MsgResolver 要求转换，则输出前先按国际化资源进行转换。
 */

public class MsgExTag extends TagSupport  {



    /**
     * Key looked up in both resolver pools; input and extra are handed unchanged to
     * MsgResolver.getMessage.
     */
    private String msgResolverId;
	private Object input;
	private Object extra;
    /**
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    public int doStartTag() throws JspException {
    	Object inputData=null;
    	Object extraData=null;
    	Context context=(Context)pageContext.getRequest().getAttribute("_PEContext");
    	TagUtil.getXHTMLFlag(pageContext);
		try {
			inputData=this.getInput();
			extraData=this.getExtra();
	        // The servlet-context pool is optional: sharedPool stays null when that context has no
	        // "MsgResolverPool" bean, and only serves as a fallback.
	        ApplicationContext wc = (ApplicationContext)pageContext.getServletContext().getAttribute(Constants.SERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
	        MsgResolverPool sharedPool = null;
	        if(wc.containsBean("MsgResolverPool")){
	        	sharedPool = (MsgResolverPool) wc.getBean("MsgResolverPool");
	        }
	        // The pool of the application context stored on the request is searched first, then
	        // the servlet-context one just read. A missing bean on the request fails the tag.
	        wc = (ApplicationContext)pageContext.getRequest().getAttribute(Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
	        if(!wc.containsBean("MsgResolverPool")) throw new JspException("pe.pls_define_MsgResolverPool");
	        MsgResolverPool msgResolverPool=(MsgResolverPool) wc.getBean("MsgResolverPool");
			String msg=null;
			MsgResolver msgResolver = msgResolverPool.getMsgResolver(msgResolverId);
			// A resolver defined in the request-level pool wins over one with the same id in the
			// shared pool.
			if(msgResolver==null && sharedPool!=null) msgResolver = sharedPool.getMsgResolver(msgResolverId);
            // An id found in neither pool fails with a PeRuntimeException carrying the id, not a
            // JspException.
            if(msgResolver==null) throw new PeRuntimeException("pe.invalid_msgresolver",new Object[]{msgResolverId});
            msg=msgResolver.getMessage(context, inputData, extraData);
            // A null message makes the tag body act as default text, so the page shows the body
            // instead of nothing.
            if(msg==null){
            	return EVAL_BODY_INCLUDE;
            }
            if(msgResolver.isConvert())
            	pageContext.getOut().print(format(msg));
            else
            	pageContext.getOut().print(msg);
            // Once a message is printed the body is skipped, so body content and message never
            // both appear.
            return SKIP_BODY;
        } catch (IOException ex) {
            // Only write failures are wrapped here; resolver and lookup exceptions propagate
            // unchanged.
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }
    }
    /**
     * Example: "pe.status.ok" is looked up as is; if missing, "status.ok" is tried. If that fails
     * too, the result is an empty string. A value with no dot, or one starting with a dot, is
     * returned unchanged when the full key is missing.
     */
    private String format(String value){//先按完整key取国际化值，取不到且包含.时截取第一个.后面的字符再取
    	LocalizationContext lc = TagUtil.getLocalizationContext(pageContext);
    	ResourceBundle bundle = lc.getResourceBundle();
    	String valueString = value.toString();
		try{
			valueString=bundle.getString(valueString);
		}catch(Exception e){
			int offset=valueString.indexOf('.');
			if(offset>0){
				try{
					valueString=bundle.getString(valueString.substring(offset+1));
				}catch(Exception ee){
					// Both lookups failing prints nothing rather than the raw key.
					valueString="";
				}
			}
        }
		return valueString;
    }
	/**
	 * @return Returns the extra.
	 */
	public Object getExtra() {
		return extra;
	}
	/**
	 * @param extra The extra to set.
	 */
	public void setExtra(Object extra) {
		this.extra = extra;
	}

	/**
	 * @return Returns the input.
	 */
	public Object getInput() {
		return input;
	}
	/**
	 * @param input The input to set.
	 */
	public void setInput(Object input) {
		this.input = input;
	}

	public String getMsgResolverId() {
		return msgResolverId;
	}
	public void setMsgResolverId(String msgResolverId) {
		this.msgResolverId = msgResolverId;
	}
	

}
