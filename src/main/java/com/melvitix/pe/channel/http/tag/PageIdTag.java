/*
 * Emits a hidden form field carrying a per-session page number, starting at 1 and rising with each
 * tag rendered in that session. The counter lives in a session attribute and is created on first
 * use. The markup adds an id attribute only when the page is flagged as XHTML.
 */
package com.melvitix.pe.channel.http.tag;

import java.io.Serializable;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 功能：<p>为每个session的page分配一个唯一id, id 从1开始</p>
 */
public class PageIdTag extends TagSupport {
    /**
     * Used as the field's name and, in XHTML mode, also as its id.
     */
    private String name = "_PageId";
    
    public static final String COUNTER_IN_SESSION = "_PAGEIDCOUNTER";
   
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public int doEndTag() throws JspException {
        return EVAL_PAGE;         //继续处理页面
    }
     

    public int doStartTag() throws JspException {
        boolean xhtmlFlag = TagUtil.getXHTMLFlag(pageContext);
        int pid = 0;
        HttpSession session = pageContext.getSession();
        // Locking the session makes lookup, creation and increment one step, so concurrent
        // requests cannot read the same count.
        synchronized(session) {
            PageCounter counter = (PageCounter)session.getAttribute(COUNTER_IN_SESSION);
            if(counter == null) {
                counter = new PageCounter();
                session.setAttribute(COUNTER_IN_SESSION, counter);
            }
            // Post-increment returns the current count then advances it: a new session yields 1,
            // then 2, 3.
            pid = counter.getCounter();
        }
        StringBuffer input = new StringBuffer();
        if(xhtmlFlag) {
            input.append("<input type=\"hidden\" id=\"")
            .append(name)
            .append("\" name=\"")
            .append(name)
            .append("\" value=\"")
            .append(pid)
            .append("\" />");          
        } else {
            input.append("<input type=\"hidden\" name=\"")
            .append(name)
            .append("\" value=\"")
            .append(pid)
            .append("\" />");  
        }
        
        JspWriter out = pageContext.getOut();
        try {
            out.print(input.toString());
        } catch(Exception e) {
            throw new JspException("Failed to write page id field", e);
        }
        
        // Output is complete, so any tag body is ignored.
        return SKIP_BODY;
    }
    
    class PageCounter implements Serializable{
        private int count = 1;
        public int getCounter() {
            return count++;
        }
    }
    
}
