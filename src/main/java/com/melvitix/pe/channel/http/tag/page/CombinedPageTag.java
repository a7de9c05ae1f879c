/*
 * Renders offset-based paging support for a JSP form. It computes the page count and the previous,
 * next and last offsets into a PageBean stored in page scope. It then writes hidden inputs
 * carrying the current offset and the record total, and can also emit the JavaScript functions
 * pe_changePage and pe_gotoPage, suffixed by scriptSuffix, which either submit the form or post it
 * through post2SRVWithCallback. Values come from tag attributes first, then from request
 * attributes, then from request parameters. The resolved offset and total are written back as
 * request attributes so that a later tag in the same request reads the same values.
 */
package com.melvitix.pe.channel.http.tag.page;

import com.melvitix.pe.channel.http.tag.TagUtil;

import java.net.URLEncoder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CombinedPageTag extends TagSupport {

    private static final Log logger = LogFactory.getLog(CombinedPageTag.class);
    /**
     * Record total, as a Number or a string; when it is null, doStartTag reads the request
     * parameter named by hiddenTotalFieldName instead.
     */
    private Object total = null;
    /**
     * Page size, as a Number or a string; when it is null, defaultPageSize stays in effect.
     */
    private Object pageSize = null;
    /**
     * Page-scope attribute name under which doStartTag stores the PageBean.
     */
    private String var = "_PageBean";
    /**
     * One name used for the current-offset hidden input, its request parameter, its request
     * attribute and the form field that the generated scripts set.
     */
    private String hiddenFieldName = "currentIndex";
    private String hiddenTotalFieldName = "recordNumber";
    private String fieldList;
    /**
     * Name of a JavaScript callback supplied by the caller for ajax mode; when it is null, a
     * default callback function is generated instead.
     */
    private String callback;
    /**
     * Element id whose innerHTML the default ajax callback replaces with the response message.
     */
    private String spanId = "PEPageSpan";
    /**
     * Inserted after "document." in the generated script, so the default addresses
     * document.forms[0].
     */
    private String formName = "forms[0]";
    private boolean ajax = false;
    private boolean script = true;
    /**
     * Appended to the generated JavaScript function names so that several of these tags on one
     * page define distinct functions.
     */
    private String scriptSuffix = "";
    private String action;
    private String alertMessage;
    private int defaultPageSize = 10;
    /**
     * When true, the default ajax callback also passes the message to PEloadJs whenever PEloadJs
     * is truthy.
     */
    private boolean loadJs = false;

    @Override
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    @Override
    public int doStartTag() throws JspException {

        // Both flags come from the page context; jsDisabled suppresses the current-offset hidden
        // input and all script output.
        boolean xhtml = TagUtil.getXHTMLFlag(pageContext);
        boolean jsDisabled = TagUtil.getJavaScriptDisabledFlag(pageContext);

        //create pageBean
        PageBean pageBean = new PageBean();
        pageBean.xhtml = xhtml;
        pageBean.jsDisabled = jsDisabled;
        pageBean.scriptSuffix = scriptSuffix;
        pageBean.action = action;
        pageBean.hiddenFieldName = hiddenFieldName;
        pageBean.hiddenTotalFieldName = hiddenTotalFieldName;
        // save pageBean in page scope
        pageContext.setAttribute(var, pageBean, PageContext.PAGE_SCOPE);

        // Defaults that stay in place when neither a total nor a page size overrides them.
        pageBean.recordNumber = 0;
        pageBean.pageSize = defaultPageSize;

        //recordNumber
        Object tmpObject = total;
        String tmpStr;
        if (tmpObject != null) {
            // A Number total uses intValue, and any other object is parsed with Integer.parseInt.
            // A NumberFormatException from that parse is outside the try block, so it propagates
            // unwrapped. An empty string logs an error and skips all output.
            if (tmpObject instanceof Number) {
                pageBean.recordNumber = (((Number) tmpObject).intValue());
            } else {
                tmpStr = tmpObject.toString();
                if (tmpStr.equals("")) {
                    if (logger.isErrorEnabled()) {
                        logger.error("CombinedPageTag: total is invalid!, pls delete this tag or use pagable action");
                    }
                    return SKIP_BODY;
                }
                pageBean.recordNumber = Integer.parseInt(tmpStr);
            }
        } else {
            //try get recordNumber from Request
            tmpStr = pageContext.getRequest().getParameter(hiddenTotalFieldName);
            if (tmpStr == null) {
                if (logger.isErrorEnabled()) {
                    logger.error("CombinedPageTag: total is invalid!!, pls delete this tag or use pagable action");
                }
                return SKIP_BODY;
            } else {
                pageBean.recordNumber = Integer.parseInt(tmpStr);
            }
        }

        //pageSize
        Object pageSizeObject = pageSize;
        if (pageSizeObject != null) {
            if (pageSizeObject instanceof Number) {
                pageBean.pageSize = (((Number) pageSizeObject).intValue());
            } else {
                tmpStr = pageSizeObject.toString();
                if (tmpStr.equals("")) {
                    if (logger.isErrorEnabled()) {
                        logger.error("CombinedPageTag: pageSize is invalid!, pls delete this tag or use pagable action");
                    }
                    return SKIP_BODY;
                }
                pageBean.pageSize = Integer.parseInt(tmpStr);
            }
        }

        // Ceiling division: 25 records at 10 per page gives (25+9)/10 = 3 pages, and 0 records
        // gives 0. A page size of 0 throws ArithmeticException here, outside the try block.
        pageBean.pageNumber = (pageBean.recordNumber + pageBean.pageSize - 1) / pageBean.pageSize;

        //get currentIndex
        int pageNo = 0;
        // The request attribute takes precedence over the parameter. It is set later in this
        // method, so another of these tags further on in the same request sees the offset already
        // resolved here. When both are absent, the offset is 0.
        Object currentIndexInRequest = pageContext.getAttribute(hiddenFieldName, PageContext.REQUEST_SCOPE);
        if (currentIndexInRequest != null) {
            if (currentIndexInRequest instanceof Number) {
                pageNo = ((Number) currentIndexInRequest).intValue();
            } else {
                pageNo = Integer.parseInt(currentIndexInRequest.toString());
            }
        } else {
            String currentIndex = pageContext.getRequest().getParameter(hiddenFieldName);
            if (currentIndex != null) {
                pageNo = Integer.parseInt(currentIndex);
            }
        }
        // pageNo holds a record offset; the 1-based page number is offset / pageSize + 1, so
        // offset 20 with size 10 gives page 3.
        pageBean.pageNo = pageNo / pageBean.pageSize + 1;

        JspWriter out = null;

        try {

            // Both indices start at the current offset, so a disabled direction still holds a
            // usable offset.
            pageBean.prevPageIndex = pageNo;
            pageBean.nextPageIndex = pageNo;
            // Offset of the first record on the last page: 3 pages of 10 gives 20, while 0 pages
            // gives -pageSize.
            pageBean.lastPageIndex = (pageBean.pageNumber - 1) * pageBean.pageSize;

            // A previous page exists once at least one full page lies before the offset: offset 20
            // with size 10 gives prevPageIndex 10, while offset 5 leaves it disabled.
            if (pageNo >= pageBean.pageSize) {
                pageBean.prevPageEnable = true;
                pageBean.prevPageIndex = pageNo - pageBean.pageSize;
            }

            // A next page exists only if records remain after this page: offset 20, size 10 and 25
            // records gives 30 < 25, which is false, so next stays disabled at 20.
            if (pageNo + pageBean.pageSize < pageBean.recordNumber) {
                pageBean.nextPageEnable = true;
                pageBean.nextPageIndex = pageNo + pageBean.pageSize;
            }

            StringBuilder sb = new StringBuilder();


            // The offset field is written only when JavaScript is enabled, since only the
            // generated scripts set it. The total field is always written so that the next request
            // can recover the total from its parameter.
            if (!jsDisabled) {
            sb.append("<input type=\"hidden\" name=\"");
            sb.append(hiddenFieldName);
            sb.append("\" value=\""+pageNo  + "\"/>");
}
            sb.append("<input type=\"hidden\" name=\"");
            sb.append(hiddenTotalFieldName);
            sb.append("\" value=\""+pageBean.recordNumber + "\"/>");

            // add to request
            pageContext.setAttribute(hiddenFieldName, Integer.valueOf(pageNo), PageContext.REQUEST_SCOPE);
            pageContext.setAttribute(hiddenTotalFieldName, Integer.valueOf(pageBean.recordNumber), PageContext.REQUEST_SCOPE);


            // Each comma-separated name, not trimmed, whose request attribute is non-null becomes
            // a hidden input with an HTML-escaped value. It also adds a pair of the form
            // "&name=value" to queryString, URL-encoded in the response's character encoding; for
            // example, field a with value "x y" gives "&a=x+y". Names whose attribute is null are
            // left out of both.
            if (fieldList != null) {
                String[] fields = fieldList.split(",");
                StringBuilder queryString = new StringBuilder();
                for (int i = 0; i < fields.length; i++) {
                    Object value = pageContext.getAttribute(fields[i], PageContext.REQUEST_SCOPE);
                    if (value != null) {
                        sb.append("\r\n<input id=\"").append(fields[i]).append("\" name=\"").append(fields[i]).append("\" type=\"hidden\" value=\"");
                        sb.append(escapeHtml(String.valueOf(value))).append("\" />");
                        String enc = pageContext.getResponse().getCharacterEncoding();
                        queryString.append("&").append(URLEncoder.encode(fields[i], enc)).append("=").append(URLEncoder.encode(String.valueOf(value), enc));
                    }
                }
                pageBean.queryString = queryString.toString();
            }

            // Scripts are written only when script is true and JavaScript is enabled; ajax then
            // chooses between posting through post2SRVWithCallback and a plain form submit.
            if (script && !jsDisabled) {
                if (ajax) {
                     sb.append("<script language=\"JavaScript\"  DEFER> ");
                    String callbackName = callback;

                    // A callback name supplied by the caller is used as it stands and no function
                    // is generated for it, so that function has to be defined elsewhere on the
                    // page.
                    if (callback == null) {
                        //default callback
                        callbackName =  "_PEChangePageCallback" + scriptSuffix;
                        sb.append("function ").append(callbackName).append("(success, message) { if(success) { ")
                                .append("var  idVar=window.document.getElementById(\"").append(this.spanId).append("\"); ")
                                .append("if(idVar!=null) {idVar.innerHTML = message; ");
                          if (loadJs) {
                            sb.append("if(PEloadJs){PEloadJs(message);}");
                        }
                        sb.append(" }} else   alert(message); }");
                    }

                    //pe_page_changePage
                    sb.append("function  pe_changePage").append(this.scriptSuffix).append("(clickObj, i) {");
                    // pe_changePage(clickObj, i) takes a record offset i, puts it in the hidden
                    // offset field and posts the form with the action, or with null when no action
                    // is set.
                    sb.append("document.").append(formName).append(".").append(hiddenFieldName).append(".value = i;");
                    if (action != null) {
                        sb.append("post2SRVWithCallback(\"").append(action).append("\" ,");
                    } else {
                        sb.append("post2SRVWithCallback(null ,");
                    }
                    sb.append("document.").append(formName).append(", clickObj, ").append(callbackName).append("); }");


                    // pe_gotoPage takes a 1-based page number and runs three checks in order:
                    // empty, any non-digit character, and outside 1 to pageNumber. On a failure it
                    // alerts the matching global message variable when that is defined and truthy,
                    // otherwise alertMessage if one is set, and then returns.
                    sb.append("function pe_gotoPage").append(this.scriptSuffix).append("(pageNo) {");
                    //pageNo is null or length is 0
                    sb.append("if(pageNo==null || pageNo.length==0){ ");
                    sb.append("if((typeof global_pe_page_error_pageno!=\"undefined\")&&global_pe_page_error_pageno){ alert(global_pe_page_error_pageno); return;}");
                    sb.append("else {");
                    if (alertMessage != null) {
                        sb.append("alert(\"").append(alertMessage).append("\");");
                    }
                    sb.append("return ;}");
                    sb.append("}");
                    //pageNo contains a char which is not number
                    sb.append("for(var i=0;i<pageNo.length;i++){ if(pageNo.charAt(i)>'9' || pageNo.charAt(i)<'0'){ ");
                    sb.append("if((typeof global_pe_page_error_pageno!=\"undefined\")&&global_pe_page_error_pageno){ alert(global_pe_page_error_pageno); return;}");
                    sb.append("else {");
                    if (alertMessage != null) {
                        sb.append("alert(\"").append(alertMessage).append("\");");
                    }
                    sb.append(" return;} }");
                    sb.append("}");

                    //pageNo is out of range
                    sb.append("if(pageNo<1  || pageNo > ").append(pageBean.pageNumber).append(") { ");
                    sb.append("if((typeof global_pe_page_error_pagerange!=\"undefined\")&&global_pe_page_error_pagerange){ alert(global_pe_page_error_pagerange); return;}");
                    sb.append("else {");
                    if (alertMessage != null) {
                        sb.append("alert(\"").append(alertMessage).append("\");");
                    }
                    sb.append(" return; }");
                    sb.append("}");

                    //set hiddenField value and call change page using Ajax
                    sb.append("document.").append(formName).append(".").append(hiddenFieldName).append(".value = ").append("(pageNo-1)*").append(pageBean.pageSize).append(";");
                    // The script converts the page number to an offset: page 3 with size 10 sets
                    // the field to 20, and the form is then posted with a null clickObj.
                    if (action != null) {
                        sb.append("document.").append(formName).append(".action=\"").append(action).append("\";");
                    }
                    if (action != null) {
                        sb.append("post2SRVWithCallback(\"").append(action).append("\" ,");
                    } else {
                        sb.append("post2SRVWithCallback(null ,");
                    }
                    sb.append("document.").append(formName).append(", null, ").append(callbackName).append("); } </script>  ");
                } else {
                    //pe_page_changePage
                    sb.append("<script language=\"JavaScript\"> ");
                    // The non-ajax variant defines the same two functions, but each sets the form
                    // action when one is given and then submits the form, which reloads the page.
                    sb.append("function  pe_changePage").append(this.scriptSuffix).append("(clickObj, i) {");
                    sb.append("document.").append(formName).append(".").append(hiddenFieldName).append(".value = i;");
                    if (action != null) {
                        sb.append("document.").append(formName).append(".action=\"").append(action).append("\";");
                    }
                    sb.append("document.").append(formName).append(".submit(); }");

                    sb.append("function pe_gotoPage").append(this.scriptSuffix).append("(pageNo) {") ;
                    //pageNo is null or length is 0
                     sb.append("if(pageNo==null || pageNo.length==0){ ");
                    sb.append("if((typeof global_pe_page_error_pageno!=\"undefined\")&&global_pe_page_error_pageno){ alert(global_pe_page_error_pageno); return;}");
                    sb.append("else {");
                     if (alertMessage != null) {
                        sb.append("alert(\"").append(alertMessage).append("\");");
                     }
                     sb.append("return ;}");
                    sb.append("}");
                      //pageNo contains a char which is not number
                    sb.append("for(var i=0;i<pageNo.length;i++){ if(pageNo.charAt(i)>'9' || pageNo.charAt(i)<'0'){ ");
                    sb.append("if((typeof global_pe_page_error_pageno!=\"undefined\")&&global_pe_page_error_pageno){ alert(global_pe_page_error_pageno); return;}");
                    sb.append("else {");
                     if (alertMessage != null) {
                        sb.append("alert(\"").append(alertMessage).append("\");");
                     }
                     sb.append(" return;} }");
                    sb.append("}");
                    //pageNo is out of range
                    sb.append("if(pageNo<1  || pageNo > ").append(pageBean.pageNumber).append(") { ");
                    sb.append("if((typeof global_pe_page_error_pagerange!=\"undefined\")&&global_pe_page_error_pagerange){ alert(global_pe_page_error_pagerange); return;}");
                        sb.append("else {");
                        if (alertMessage != null) {
                            sb.append("alert(\"").append(alertMessage).append("\");");
                        }
                       sb.append(" return; }");
                    sb.append("}");

                     //set hiddenField value and submit the page
                     sb.append("document.").append(formName).append(".").append(hiddenFieldName).append(".value = ").append("(pageNo-1)*").append(pageBean.pageSize).append(";");
                     if (action != null) {
                         sb.append("document.").append(formName).append(".action=\"").append(action).append("\";");
                     }
                      sb.append("document.").append(formName).append(".submit(); } </script> ");
                }
            }

            out = pageContext.getOut();
            out.print(sb.toString());

        } catch (Exception ex) {
            // Any exception inside the try, including failures from URL encoding or the writer, is
            // wrapped under this message key.
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }

        // The tag never evaluates a body.
        return SKIP_BODY;
    }


    /**
     * Replaces &, <, >, the double quote and the single quote with entities, so a"b becomes
     * a&quot;b; all other characters are copied unchanged.
     */
    private static String escapeHtml(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * String form of the total, stored as it is and parsed in doStartTag; the Object overload
     * below also accepts a Number.
     */
    public void setTotal(String total) {
        this.total = total;
    }

    /**
     * Page size used when no pageSize attribute is given.
     */
    public void setDefaultPageSize(int defaultPageSize) {
        this.defaultPageSize = defaultPageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public void setVar(String varName) {
        this.var = varName;
    }

    public void setHiddenFieldName(String hiddenFieldName) {
        this.hiddenFieldName = hiddenFieldName;
    }

    public void setHiddenTotalFieldName(String hiddenTotalFieldName) {
        this.hiddenTotalFieldName = hiddenTotalFieldName;
    }

    public void setScript(boolean script) {
        this.script = script;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }

    /**
     * @return the fieldList
     */
    public String getFieldList() {
        return fieldList;
    }

    /**
     * @param fieldList the fieldList to set
     */
    public void setFieldList(String fieldList) {
        this.fieldList = fieldList;
    }

    /**
     * @return the pageSize
     */
    public Object getPageSize() {
        return pageSize;
    }

    /**
     * @param pageSize the pageSize to set
     */
    public void setPageSize(Object pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * @return the total
     */
    public Object getTotal() {
        return total;
    }

    /**
     * @param total the total to set
     */
    public void setTotal(Object total) {
        this.total = total;
    }

    /**
     * @param formName the formName to set
     */
    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setAjax(boolean ajax) {
        this.ajax = ajax;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public void setScriptSuffix(String scriptSuffix) {
        this.scriptSuffix = scriptSuffix;
    }

    public void setLoadJs(boolean loadJs) {
        this.loadJs = loadJs;
    }

}
