/*
 * Prints the transaction flow id of the current request, either as a hidden form input or as a
 * query fragment of the form name=value. The id comes from the Context in request attribute
 * "_PEContext". Nothing is written when that Context or its TrsFlowContext is null.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.trsflow.TrsFlowContext;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 在页面上输出事务的流程号
 * 
 */
public class TrsFlowIdTag extends SimpleTagSupport {
    private static final Log logger = LogFactory.getLog(TrsFlowIdTag.class);

    private String name = "_CSIITrsFlowId";

    public void setName(String name) {
        this.name = name;
    }

    public void setWithInputTag(boolean withInputTag) {
        this.withInputTag = withInputTag;
    }

    /**
     * Defaults to true, so the hidden-input form is used unless the page sets withInputTag to
     * false.
     */
    private boolean withInputTag = true;

    public void doTag() throws JspException, IOException {
        Context context = (Context) getJspContext().getAttribute("_PEContext",
                PageContext.REQUEST_SCOPE);
        if (context != null) {
            TrsFlowContext flowContext = context.getTrsFlowContext();
            if (flowContext != null) {
                String flowId = flowContext.getTrsFlowId();
                JspWriter w = getJspContext().getOut();
                try {
                    if (this.withInputTag) {
                        w.print("<input type=\"hidden\" id=\"");
                        w.print(this.name);
                        w.print("\" name=\"");
                        w.print(this.name);
                        w.print("\" value=\"");
                        w.print(flowId);
                        w.print("\" />");
                    }
                    else {
                        w.print(this.name);
                        w.print("=");
                        // The query form URL-encodes the id with ISO-8859-1 ("8859_1" is its
                        // legacy Java name); for example, name "_CSIITrsFlowId" with id "a b"
                        // prints _CSIITrsFlowId=a+b.
                        w.print(URLEncoder.encode(flowId, "8859_1"));
                    }
                } catch (Exception e) {
                    // Encoding and write errors are logged and swallowed, so the page keeps
                    // rendering and the output may be partial.
                    if (logger.isErrorEnabled()) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

}
