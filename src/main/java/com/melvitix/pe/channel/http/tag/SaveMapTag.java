/*
 * Collects the request-scope attributes named in fieldList into a Map and merges them into any
 * object already stored in the request under name. In session mode, the result is stored in the
 * session under name and nothing is written. Otherwise the saved value is serialized by
 * ExternUtil.format, or used as-is when it is already a String. That text is copied into the
 * session under name + "InSession" and written as an escaped hidden input.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.transform.stream.extern.ExternUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveMapTag extends TagSupport {
    private static final Log logger = LogFactory.getLog(SaveMapTag.class);
    /**
     * Doubles as the request, session and hidden-field name.
     */
    protected String name = "_savedMap"; //内部使用

    @Override
    public int doEndTag() throws JspException {
        String stream = "";
        boolean xhtml = TagUtil.getXHTMLFlag(pageContext);

        try {
            Map item = null;
            if (fields != null) {

                // Only non-null attributes are collected, and only from request scope. Repeated
                // field names collapse into one key.
                item = new HashMap();
                for (int i = 0; i < fields.length; i++) {
                    Object value = pageContext.getAttribute(fields[i], PageContext.REQUEST_SCOPE);
                    if (value != null) {
                        item.put(fields[i], value);
                    }
                }
                // An empty collection is treated as nothing new, so existing data is not replaced
                // by an empty map.
                if (item.size() == 0) {
                    item = null;
                }
            }
            Object saveItem = pageContext.getRequest().getAttribute(name);
            if (usingSession) {
                // Merging assumes the existing object is a Map, and it updates that object in
                // place, so the request attribute sees the new fields too.
                if (saveItem != null) {
                    if (item != null) {
                        ((Map) saveItem).putAll(item);
                    }

                } else {
                    if (item == null) {
                        // With nothing stored and nothing collected, neither the session nor the
                        // output is touched.
                        return Tag.EVAL_PAGE;
                    }
                    saveItem = item;
                }


                // Session mode stores the object itself and returns before any hidden field or
                // "InSession" copy is written.
                pageContext.getSession().setAttribute(name, saveItem);
                return Tag.EVAL_PAGE;
            }


            if (saveItem instanceof String) {
                // A String already saved is used verbatim, and newly collected fields are ignored.
                stream = (String) saveItem;
            } else {

                if (saveItem != null) {
                    if (item != null) {
                        ((Map) saveItem).putAll(item);
                    }

                } else {
                    if (item == null) {
                        return Tag.EVAL_PAGE;
                    }
                    saveItem = item;
                }
                // Non-String data is serialized with ExternUtil.format to produce the hidden
                // field's value.
                stream = ExternUtil.format(saveItem);

            }


        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage(), e);
            }
            // Any failure while collecting or serializing is logged; no session copy is stored and
            // no field is written.
            return Tag.EVAL_PAGE;
        }

        // the security checks accept this field posted back only with the value kept here
        pageContext.getSession().setAttribute(getName() + "InSession", stream);
        JspWriter w = pageContext.getOut();
        try {
            if (xhtml) {
                // The XHTML form adds an id equal to the name and self-closes the input.
                w.print("<input type=\"hidden\" id=\"");
                w.print(getName());
                w.print("\" name=\"");
                w.print(getName());
                w.print("\" value=\"");
                w.print(escapeHtml(stream));
                w.print("\" />");
            } else {
                w.print("<input type=\"hidden\" name=\"");
                w.print(getName());
                w.print("\" value=\"");
                w.print(escapeHtml(stream));
                w.print("\" >");
            }

        } catch (Exception e) {
            // Write failures are only logged; the session copy has already been stored.
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage(), e);
            }
        }

        return Tag.EVAL_PAGE;

    }

    @Override
    public int doStartTag() throws JspException {

        // The body is rendered normally; all saving happens in doEndTag.
        return Tag.EVAL_BODY_INCLUDE;
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public String getName() {
        return (this.name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFieldList(String fieldList) {
        // The field list is split on commas, so a list like "a,b" saves attributes a and b.
        fields = fieldList.split(",");
    }


    public void setUsingSession(boolean usingSession) {
        this.usingSession = usingSession;
    }

    private boolean usingSession = false;


    private String[] fields;

}
