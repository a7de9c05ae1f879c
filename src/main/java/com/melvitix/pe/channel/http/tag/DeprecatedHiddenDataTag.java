/*
 * Writes a request attribute into the page so it comes back with the next submit, either as a
 * hidden input or as a name=value query fragment. doEndTag reads the attribute named by name and
 * turns it into a string: a String is used as is, and any other object goes through
 * ExternUtil.format. It records that string in the session under name plus "InSession", then
 * prints it escaped for HTML or URL-encoded. With usingSession set, the object goes straight into
 * the session under the same name and nothing is printed. Errors while reading or formatting are
 * logged and end the tag without output.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.transform.StaticExternTransformerFactory;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.stream.extern.ExternUtil;

import java.net.URLEncoder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 将<code>_dataMap</code>属性的值编码后以Hidden Input或GET参数的方式输出
 * 
 */
public class DeprecatedHiddenDataTag extends TagSupport {
	private final static Log logger = LogFactory.getLog(DeprecatedHiddenDataTag.class);
	
	/**
	 * Request attribute read by doEndTag; the same name becomes the input's name (and id under
	 * XHTML) and the prefix of the session key.
	 */
	protected String name = "_dataMap";	
	/**
	 * When true, the object is kept in the session instead of the page, and the InSession copy is
	 * not written.
	 */
	private boolean usingSession = false;
	/**
	 * false switches output from a hidden input to name=value for use in a URL.
	 */
	private boolean withInputTag = true;
	private static Transformer extern = StaticExternTransformerFactory.getTransformer();

	
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param dataName The name to set.
	 */
	public void setName(String dataName) {
		this.name = dataName;
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		String stream = "";
		boolean xhtml = TagUtil.getXHTMLFlag(pageContext);

		try {
			Object saveItem = pageContext.getRequest().getAttribute(name);
            // A missing attribute prints nothing and leaves the session untouched.
            if(saveItem == null) {
               return EVAL_PAGE;
           }
			
			if(usingSession) {
				pageContext.getSession().setAttribute(name,saveItem);
				return EVAL_PAGE;
			}
			if(saveItem instanceof String) {
			    stream = (String) saveItem;
			}				
			else {
			    stream = ExternUtil.format(saveItem);
			}		
		} catch (Exception e) {
            if(logger.isErrorEnabled()) {
               logger.error(e.getMessage(),e); 
            } 
            return EVAL_PAGE;   
		}
		
		// the security checks accept this field posted back only with the value kept here
		pageContext.getSession().setAttribute(getName() + "InSession", stream);
		JspWriter w = pageContext.getOut();
		try {
			if(withInputTag) {
				if(xhtml) {
					w.print("<input type=\"hidden\" id=\"");
					w.print(getName());
					w.print("\" name=\"");
					w.print(getName());
					w.print("\" value=\"");
					w.print(escapeHtml(stream));
					w.print("\" />");					
				}
				else {
					w.print("<input type=\"hidden\" name=\"");
					w.print(getName());
					w.print("\" value=\"");
					w.print(escapeHtml(stream));
					w.print("\" >");
				}
			}
			else {
				w.print(getName());
				w.print("=");
				// "8859_1" is the Java alias of ISO-8859-1; a value a b&c is printed as
				// _dataMap=a+b%26c.
				w.print(URLEncoder.encode(stream,"8859_1"));
			}			
		} catch (Exception e) {
			if(logger.isErrorEnabled()) {
				   logger.error(e.getMessage(),e); 
			} 
		}

		return EVAL_PAGE;
	}
	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspException {
	   // The body is written straight to the page, and all output of this tag follows it from
	   // doEndTag.
	   return EVAL_BODY_INCLUDE;
	}

	/**
	 * 转义HTML属性值中的特殊字符
	 */
	private static String escapeHtml(String s) {
		// Replaces the five characters that can end or break a quoted attribute, so a"b<c becomes
		// a&quot;b&lt;c; null becomes an empty string.
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
   /**
    * @param usingSession The usingSession to set.
    */
   public void setUsingSession(boolean usingSession) {
      this.usingSession = usingSession;
   }
   public boolean isWithInputTag() {
      return withInputTag;
   }
   public void setWithInputTag(boolean withInputTag) {
      this.withInputTag = withInputTag;
   }
}
