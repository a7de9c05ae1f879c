/*
 * Writes the stylesheet chosen for a WAP client into the page. The client info and the CSS
 * resource pool are read from request attributes whose names can be set on the tag. When the
 * client's WCSS is external, the resource's path becomes a link element; otherwise the resource's
 * content is written inline in a style element. When no WCSS, pool or matching resource is found,
 * nothing is written.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.channel.http.CSSResource;
import com.melvitix.pe.channel.http.CSSResourcePool;
import com.melvitix.pe.channel.http.WAPClientInfo;
import com.melvitix.pe.channel.http.WCSS;
import com.melvitix.pe.core.ClientInfo;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 用来生成手机屏幕css的标签
 */
public class WCSSTag extends TagSupport {
    private String clientInfoName = "_CSIIClientInfo";

    private String cssResourcePoolName = "_CSIICSSResourcePool";

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    public int doStartTag() throws JspException {

        try {

            // The cast throws if the attribute holds something other than a ClientInfo, and the
            // catch below wraps that exception.
            ClientInfo clientInfo = (ClientInfo) pageContext.getRequest().getAttribute(clientInfoName);

            // A missing attribute fails this test, since instanceof is false for null, so non-WAP
            // and unknown clients get no styles.
            if (clientInfo instanceof WAPClientInfo) {
                WAPClientInfo wapClientInfo = (WAPClientInfo) clientInfo;
                WCSS wcss = wapClientInfo.getWCSS();
                if (wcss != null) {
                    CSSResourcePool resourcePool = (CSSResourcePool) pageContext.getRequest().getAttribute(
                            cssResourcePoolName);
                    if (resourcePool != null) {
                        // Both branches look up the same CSS id and differ only in whether they
                        // link the resource by path or inline its content.
                        if (wcss.isExternal()) {
                            CSSResource cssResource = resourcePool.getResource(wcss.getCSSId());
                            if (cssResource != null) {
                                StringBuffer sb = new StringBuffer();
                                sb.append("<link href=\"");
                                sb.append(cssResource.getCSSPath());
                                sb.append("\" type=\"text/css\" rel=\"stylesheet\"/>");
                                pageContext.getOut().print(sb.toString());
                            }
                            else {
                                // A resource missing from the pool is only reported on standard
                                // error, and the page renders without the stylesheet.
                                System.err.println("pls_define_css_resouce_in_pool"
                                        + ": " + wcss.getCSSId());
                            }
                        }
                        else {
                            CSSResource cssResource = resourcePool.getResource(wcss.getCSSId());
                            if (cssResource != null) {
                                StringBuffer sb = new StringBuffer();
                                sb.append("<style type=\"text/css\">\r\n");
                                sb.append(cssResource.getCSSContent());
                                sb.append("\r\n</style>");
                                pageContext.getOut().print(sb.toString());
                            }
                            else {
                                System.err.println(
                                        "pls_define_css_resouce_in_pool: " + wcss.getCSSId());
                            }
                        }
                    }

                }
            }
        } catch (Exception ex) {
            // Wraps any failure, including write errors and bad casts, in a JspException with this
            // message key.
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }
        return SKIP_BODY;
    }

    public void setClientInfoName(String clientInfoName) {
        this.clientInfoName = clientInfoName;
    }

    public void setCssResourcePoolName(String cssResourcePoolName) {
        this.cssResourcePoolName = cssResourcePoolName;
    }
}
