/*
 * Renders an anchor that leads back to a page saved in the session's "_SavedQueues" map.
 * doStartTag finds the list stored under queueName and the entry at index level. It then builds an
 * href of the form "<trs>.do?_RestoreFromQueue=true&_QueueName=<queue>&_QueueLevel=<level>". The
 * transaction name comes from the trsName attribute or the entry's "_GobackTrsName". Without a
 * usable entry it links to defaultURL, and if that is unset too it throws a JspException.
 */
package com.melvitix.pe.channel.http.tag.page;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 返回链接标签.<br>
 * <i>begin:至少包含被返回页面在页面链表中的位置<br>1. 被返回页面在其页面queue中的第几个位置,以及其对应的<code>queueName</code><br>
 * <i>end<br>
 */
public class GoBackLinkTag extends TagSupport {
    private static final long serialVersionUID = -3228810796443543434L;

    /**
     * Selects which saved page list to read and is repeated in the link as _QueueName.
     */
    private String queueName = "PageRoot";
    /**
     * Position of the target page in that list, repeated in the link as _QueueLevel.
     */
    private int level = 0;

    private String trsName;
    /**
     * Fallback href, written as given, used only when no saved entry matches.
     */
    private String defaultURL;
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
            final HttpSession session = pageContext.getSession();
            if (session == null) {
                // No session means no output at all; the defaultURL fallback is skipped here.
                return SKIP_BODY;
            }

            // Session lock keeps the map, list and entry lookup consistent with other same-session
            // code that locks it.
            synchronized (session) {
                final Map queueMap = (Map) session.getAttribute("_SavedQueues");
                if (queueMap != null) {
                    final List list = (List) queueMap.get(queueName);
                    // Anything short of a non-null entry at this index drops through to the
                    // defaultURL branch.
                    if (list != null && level < list.size()) {
                        final Map item = (Map) list.get(level);
                        if (item != null) {
                            final StringBuffer sb = new StringBuffer();
                            sb.append("<a href=\"");

                            if (trsName == null) {
                                // Shadows the field and is consulted only when no trsName
                                // attribute was set.
                                final String trsName = (String) item.get("_GobackTrsName");
                                if (trsName == null) {
                                    throw new Exception("cannot_find_goback_trsName");
                                } else {
                                    sb.append(trsName);
                                }
                            } else {
                                sb.append(trsName);
                            }
                            // With trsName "Query", queueName "PageRoot" and level 2 the href
                            // becomes
                            // "Query.do?_RestoreFromQueue=true&_QueueName=PageRoot&_QueueLevel=2";
                            // queueName is not URL-encoded.
                            sb.append(".do?");
                            sb.append("_RestoreFromQueue");
                            sb.append("=true&");
                            sb.append("_QueueName");
                            sb.append("=");
                            sb.append(queueName);
                            sb.append("&");
                            sb.append("_QueueLevel");
                            sb.append("=");
                            sb.append(level);
                            // The label is inserted as raw HTML between the anchor tags.
                            sb.append("\">").append(label).append("</a>");
                            pageContext.getOut().print(sb.toString());
                            return SKIP_BODY;
                        }
                    }
                }
            }
            // 尝试用默认DefaultURL进行处理
            if (defaultURL != null) {
                final StringBuffer sb = new StringBuffer();
                sb.append("<a href=\"").append(defaultURL);
                sb.append("\">").append(label).append("</a>");
                pageContext.getOut().print(sb.toString());
                return SKIP_BODY;
            }
        } catch (final Exception ex) {
            // Write errors and a missing saved transaction name both surface under this single
            // message key.
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }
        // Only reached when a session exists, no entry was found and defaultURL is null.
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
     * 设置链接显示文字.同Tag的value属性意义相同
     *
     * @param label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @param defaultURL The defaultURL to set.
     */
    public void setDefaultURL(String defaultURL) {
        this.defaultURL = defaultURL;
    }
}
