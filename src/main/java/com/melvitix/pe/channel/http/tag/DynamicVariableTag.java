package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.Context;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.context.ApplicationContext;

/**
 * 
 * 执行一个动态变量解析器，并且将返回的变量名/值逐一赋值给Page变量。
 * 
 */
public class DynamicVariableTag extends TagSupport {

	private String varResolverId;
	private Object input;
	private Object extra;
	private boolean certSN;
	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		return Tag.EVAL_PAGE;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspException {
		Object inputData = null;
		Object extraData = null;

		// The context is passed to the resolver as found, and it may be null.
		Context context = (Context) pageContext.getRequest().getAttribute("_PEContext");

		inputData = getInput();
		extraData = getExtra();

        //1.先找component模块，共用模块定义的Pool

		ApplicationContext servletWc = (ApplicationContext) pageContext.getServletContext().getAttribute(Constants.SERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
		DynamicVariableResolverPool sharedPool = null;
		if (servletWc.containsBean("DynamicVariableResolverPool")) {
			sharedPool = (DynamicVariableResolverPool)servletWc.getBean("DynamicVariableResolverPool");
		}
		//2.后找MainServlet局部模块，定义的Pool
		ApplicationContext mainWc = (ApplicationContext) pageContext.getRequest().getAttribute(Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
		// The main servlet context's pool is searched first, then the shared pool. Without a main pool, the tag fails with a
		// JspException.
		if (mainWc.containsBean("DynamicVariableResolverPool")) {
			DynamicVariableResolverPool preferredPool = (DynamicVariableResolverPool)mainWc.getBean("DynamicVariableResolverPool");

			// The client certificate serial number is put in request scope as _PEClientCertSN
			// before the resolver runs.
			if(certSN){
				String sn = CsiiUtils.getSNFromRequest(pageContext.getRequest());
				pageContext.setAttribute("_PEClientCertSN", sn, PageContext.REQUEST_SCOPE);
			}
			DynamicVariableResolver resolver = preferredPool.getDynamicVariableResolver(varResolverId);
			if (resolver == null && sharedPool != null) {
				resolver = sharedPool.getDynamicVariableResolver(varResolverId);
			}
			// An unknown resolver id, or a null result, quietly sets no variables.
			if(resolver != null){
			    Map dataMap = resolver.getVariables(context, inputData, extraData);
				if(dataMap != null) {
					Iterator it = dataMap.entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry entry = (Map.Entry) it.next();
						// Each entry becomes a request-scope attribute and overwrites any
						// attribute of the same name. Keys must be Strings.
						pageContext.setAttribute((String)entry.getKey(), entry.getValue(),PageContext.REQUEST_SCOPE);
					}
				}
			}
			return EVAL_PAGE;
		} else {
			throw new JspException("pe.pls_define_DynamicVariableResolverPool");
		}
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
	/**
	 * @param certSN The certSN to set.
	 */
	public void setCertSN(boolean certSN) {
		this.certSN = certSN;
	}
	/**
	 * @return Returns the certSN.
	 */
	public boolean isCertSN() {
		return certSN;
	}
	/**
	 * @return Returns the varResolverId.
	 */
	public String getVarResolverId() {
		return varResolverId;
	}
	/**
	 * @param varResolverId The varResolverId to set.
	 */
	public void setVarResolverId(String varResolverId) {
		this.varResolverId = varResolverId;
	}
}
