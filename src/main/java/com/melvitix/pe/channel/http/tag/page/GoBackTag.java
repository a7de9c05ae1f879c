/*
 * Emits a script fragment that sends the browser back to a page saved in the session's
 * "_SavedQueues" map, for the page author to place inside an element. doStartTag looks up the list
 * under queueName and the entry at index level. It writes either an onClick attribute or, with
 * skipOnClick, a bare script statement. That statement sets window.location to "<trs>.do?" plus
 * the restore parameters. Without a saved entry it uses defaultScript, and if that is null it
 * throws a JspException.
 */
package com.melvitix.pe.channel.http.tag.page;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 页面后退标签
 *
 */
public class GoBackTag extends TagSupport {
    private static final long serialVersionUID = -4842312190487465387L;

    private String queueName = "PageRoot";

    /**
     * Index of the target page inside the chosen list; it must be below the list size to be used.
     */
    private int level = 0;

    private String trsName;

    /**
     * Script used when no saved entry matches; it is wrapped in onClick="..." unless skipOnClick
     * is set.
     */
    private String defaultScript;

    /**
     * When true, only the script text is written, so it can go into an existing handler.
     */
    private boolean skipOnClick = false;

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
                // No session gives empty output, and defaultScript is not tried.
                return SKIP_BODY;
            }

            // Same-session lock around reading the saved queue structures.
            synchronized (session) {
                final Map queueMap = (Map) session.getAttribute("_SavedQueues");
                if (queueMap != null) {
                    final List list = (List) queueMap.get(queueName);
                    if (list != null && level < list.size()) {
                        final Map item = (Map) list.get(level);
                        if (item != null) {
                            final StringBuffer sb = new StringBuffer();
                            // For trsName "Query", queue "PageRoot" and level 0 this yields
                            // onClick="window.location='Query.do?_RestoreFromQueue=true&_QueueName=PageRoot&_QueueLevel=0';",
                            // or the part inside the double quotes when skipOnClick is set.
                            if (skipOnClick) {
                                sb.append("window.location='");
                            } else {
                                sb.append("onClick=\"window.location='");
                            }

                            if (trsName == null) {
                                // Local shadowing the field; read only when no trsName attribute
                                // was given.
                                final String trsName = (String) item.get("_GobackTrsName");
                                if (trsName == null) {
                                    throw new Exception("cannot_find_goback_trsName");
                                } else {
                                    sb.append(trsName);
                                }
                            } else {
                                sb.append(trsName);
                            }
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
                            // Closes the same wrapper that was opened at the start, so both
                            // branches must stay in step.
                            if (skipOnClick) {
                                sb.append("';");
                            } else {
                                sb.append("';\"");
                            }
                            pageContext.getOut().print(sb.toString());
                            return SKIP_BODY;
                        }
                    }
                }
            }
            // 尝试用默认脚本进行处理
            if (defaultScript != null) {
                final StringBuffer sb = new StringBuffer();
                if (skipOnClick) {
                    sb.append(defaultScript);
                } else {
                    // The default script is inserted without escaping; embedded double quotes
                    // would end the attribute.
                    sb.append("onClick=\"").append(defaultScript).append("\"");
                }
                pageContext.getOut().print(sb.toString());
                return SKIP_BODY;
            }
        } catch (final Exception ex) {
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }
        // Reached only when a session exists, nothing matched and defaultScript is null.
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
     * @param defaultScript The defaultScript to set.
     */
    public void setDefaultScript(String defaultScript) {
        this.defaultScript = defaultScript;
    }

    /**
     * @param skipOnClick The skipOnClick to set.
     */
    public void setSkipOnClick(boolean skipOnClick) {
        this.skipOnClick = skipOnClick;
    }
}
