/*
 * Renders a submit button that returns the user to a page saved earlier in the session, together
 * with a hidden "_trsmapping" input telling the server which transaction the button maps to.
 * doStartTag reads the "_SavedQueues" map from the session, takes the list stored under queueName
 * and the entry at index level. The transaction name comes from the trsName attribute, or else
 * from the entry's "_GobackTrsName". If no usable entry exists it falls back to defaultMapping. If
 * that is also unset, it throws a JspException naming the queue and level. GoBackLinkTag and
 * GoBackTag do the same lookup but emit a link or a script instead.
 */
package com.melvitix.pe.channel.http.tag.page;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 返回按钮标签.<br>
 * <i>begin:至少包含被返回页面在页面链表中的位置<br>1. 被返回页面在其页面queue中的第几个位置,以及其对应的<code>queueName</code><br>
 * <i>end<br>
 *
 * @see GoBackLinkTag
 */
public class GoBackButtonTag extends TagSupport {
    private static final long serialVersionUID = -3228810796443543434L;

    /**
     * Key of the page list inside the session's saved-queue map; the same value is echoed back in
     * the mapping so the server can find the list again.
     */
    private String queueName = "PageRoot";
    /**
     * Index into the page list; a value not below the list size skips to the defaultMapping
     * fallback.
     */
    private int level = 0;

    /**
     * When set, overrides the return transaction name stored in the saved queue entry.
     */
    private String trsName;
    /**
     * Used only when no saved entry can be found for queueName and level.
     */
    private String defaultMapping;
    /**
     * Written unescaped into the button's value attribute; if never set, StringBuffer appends the
     * text "null".
     */
    private String label;

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
     */
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
     */
    public int doStartTag() throws JspException {
        try {
            // With no session the tag writes nothing and returns at once, so defaultMapping is not
            // tried in that case.
            final HttpSession session = pageContext.getSession();
            if (session == null) {
                return SKIP_BODY;
            }

            // Locks on the session so the queue map, list and entry are read consistently against
            // other requests of the same session that lock on it too.
            synchronized (session) {
                final Map queueMap = (Map) session.getAttribute("_SavedQueues");
                if (queueMap != null) {
                    final List list = (List) queueMap.get(queueName);
                    // A missing list, an out-of-range level or a null entry all fall through to
                    // the defaultMapping branch below.
                    if (list != null && level < list.size()) {
                        final Map item = (Map) list.get(level);
                        if (item != null) {
                            final StringBuffer sb = new StringBuffer();
                            // 尝试映射trs
                            sb.append("<input ");
                            sb.append("type='submit' ");
                            sb.append("id='GoBack' ");
                            sb.append("name='GoBack' ");
                            sb.append("value='");
                            sb.append(label);
                            sb.append("' ");
                            sb.append("/>");

                            // For trsName "Query", queueName "PageRoot" and level 1 the hidden
                            // value becomes
                            // "GoBack=Query?(_RestoreFromQueue,true)?(_QueueName,PageRoot)?(_QueueLevel,1);".
                            // The "GoBack" key matches the button's name.
                            sb.append("<input id=\"").append("_trsmapping").append("\" name=\"")
                                    .append("_trsmapping").append("\" type=\"hidden\" value=\"GoBack=");
                            // 未指定trsName属性时,取队列中保存的返回交易名
                            if (trsName == null) {
                                // Local variable that shadows the field; used only when the
                                // attribute was not given.
                                final String trsName = (String) item.get("_GobackTrsName");
                                if (trsName == null) {
                                    // Thrown inside the try, so it reaches the page wrapped in the
                                    // generic JspException below.
                                    throw new Exception("cannot_find_goback_trsName");
                                } else {
                                    sb.append(trsName);
                                }
                            } else {
                                sb.append(trsName);
                            }
                            sb.append("?(").append("_RestoreFromQueue").append(",").append("true")
                                    .append(")");
                            sb.append("?(").append("_QueueName").append(",").append(queueName)
                                    .append(")");
                            sb.append("?(").append("_QueueLevel").append(",").append(level)
                                    .append(")");

                            // Terminates the mapping entry and closes the hidden input.
                            sb.append(";\" />");

                            pageContext.getOut().print(sb.toString());

                            return SKIP_BODY;
                        }
                    }
                }
            }
            // 尝试用默认Mapping进行映射
            if (defaultMapping != null) {
                // The fallback renders the same button, but the mapping is just
                // "GoBack=<defaultMapping>;" with no restore parameters.
                final StringBuffer sb = new StringBuffer();
                sb.append("<input ");
                sb.append("type='submit' ");
                sb.append("id='GoBack' ");
                sb.append("name='GoBack' ");
                sb.append("value='");
                sb.append(label);
                sb.append("' ");
                sb.append("/>");
                sb.append("<input id=\"").append("_trsmapping").append("\" name=\"").append(
                        "_trsmapping").append("\" type=\"hidden\" value=\"GoBack=");
                sb.append(defaultMapping);
                sb.append(";\" />");
                pageContext.getOut().print(sb.toString());
                return SKIP_BODY;
            }
        } catch (final Exception ex) {
            // Every failure, including write errors and a missing saved transaction name, is
            // reported under the same message key with the cause attached.
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }
        // Reached only when a session exists, no saved entry matched and defaultMapping is null.
        throw new JspException(new StringBuffer().append("cannot render page for GoBackTag: QueueName ").append(
                queueName).append(" Level ").append(level).toString());
    }

    /**
     * @param level The level to set.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * @param queueName The queueName to set.
     */
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    /**
     * @param trsName The trsName to set.
     */
    public void setTrsName(String trsName) {
        this.trsName = trsName;
    }

    /**
     * 设置按钮显示文字.同Tag的value属性意义相同
     *
     * @param label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @param defaultMapping The defaultMapping to set.
     */
    public void setDefaultMapping(String defaultMapping) {
        this.defaultMapping = defaultMapping;
    }
}
