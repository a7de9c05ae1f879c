/*
 * Renders previous and next page submit buttons for paging driven by dummy keys, together with
 * hidden fields that carry the paging state to the next request. doStartTag picks the JavaScript
 * or the script-free variant from TagUtil. Both variants rebuild a queue of keys from the
 * comma-separated dummyKeyQueue parameter, adjust the queue and currentPageNo for the button that
 * was pressed, and write the buttons plus hidden currentPageNo and dummyKeyQueue fields. The key a
 * button sends is taken from the queue by page number. The JavaScript variant sets it into the
 * dummyKeyName field on click, while the script-free variant writes a hidden _trsmapping field
 * describing it.
 */
package com.melvitix.pe.channel.http.tag;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;
import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

/**
 * 
 * 该标签根据请求参数中的dummyKeyQueue、currentPageNo和当前的dummyKey值来显示上一页和下一页按钮
 * 支持XHTML
 * 
 */
public class DummyKeyPageTag extends TagSupport {

	/**
	 * EL expression evaluated on each request to the dummy key of the current result; a blank
	 * result counts as no key.
	 */
	private String dummyKeyValue;  // 从Form页面传过来的Dummy_key的值,
	/**
	 * Name of the form field that carries the chosen dummy key back to the server.
	 */
	private String dummyKeyName;   // Dummy Key 的控件的名字	
	/**
	 * Markup placed between the two buttons.
	 */
	private String filler="&nbsp;";
	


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
	    
	 	boolean jsDisabled = TagUtil.getJavaScriptDisabledFlag(pageContext);
		if (jsDisabled) {
            return doStartTagForXHTMLWithoutJS();
        }
		return doStartTagForXHTMLWithJS();      
	}

   private int doStartTagForXHTMLWithJS() throws JspException{
   
        String prevDummyKey=null;
		String nextDummyKey=null;

		String dummyKey = null;
			
		try {
			dummyKey = (String) ExpressionUtil.evalNotNull(
					"dummyKey", "dummyKey", dummyKeyValue, Object.class,
					this, pageContext);
		} catch (NullAttributeException e) {
			// could not find anything..
		}
		// Blank keys are dropped so an empty value never enters the queue.
		if (dummyKey != null
				&& dummyKey.trim().length() == 0) {
			dummyKey = null;
		}
        
	    String dummyKeyQueue = pageContext.getRequest().getParameter(
		        "dummyKeyQueue");
			
		
		String currentPageNo = pageContext.getRequest().getParameter(
				"currentPageNo");
		int pageNo = 0;
		if (currentPageNo != null) {
			pageNo = Integer.parseInt(currentPageNo);
		}
				
			
        // 将dummyKeyQueue中的加到队列中
	    LinkedList queue = new LinkedList();
        
	    // 上一页传过来的已经查询过得dummykey关键字，以“，”做分隔符
	    if (dummyKeyQueue != null) {			
	        // Pattern.split drops trailing empty strings, so the trailing comma written below adds
	        // no empty entry: "k1,k2," yields [k1, k2].
	        String result[] = (Pattern.compile(",").split(dummyKeyQueue));
		    for (int i = 0; i < result.length; i++) {
		        queue.add(result[i]);
		    }
	    }
		
	    // 如果是点击上一页
	    String prevPage = pageContext.getRequest().getParameter("PrevPage");
	    // Going back, e.g. currentPageNo=3 with queue [k1,k2,k3], removes k3, leaving [k1,k2] and
	    // page 2.
	    if (prevPage!=null) 
	    {
		   // 当前页在队列范围内时，删除队列末尾的数值
		   if (pageNo <= queue.size()) {
			  queue.removeLast();	    
		   } 
		   pageNo--;
	    }else {
	    // 下一页
	        pageNo++;			
		    // 如果是一个新的Dummy key，则加在末尾
		    if (dummyKey != null) {
			   // Going forward, e.g. currentPageNo=2 with queue [k1,k2] and dummyKey k3, gives
			   // page 3 and queue [k1,k2,k3].
			   queue.add(dummyKey);
		    }
	    }    
				
        try {
		    int count=pageNo;
		    int queueSize = queue.size();
	        StringBuilder sb = new StringBuilder();
			// There is no PrevPage button on page 1. On page 3 with [k1,k2,k3] the button sets the
			// key to queue[0]=k1; on page 2 the index (2-1)-2 is negative, so it submits without
			// setting a key.
			if (count > 1) {
				
			    sb.append(
				        "<input type=\"submit\" id=\"PrevPage\" name=\"PrevPage\" class=\"button\" value=\"")
				        .append(format("PrevPage")).append("\" ");
				
				// 按“上一页”可能回到上一个查询的 dummykey
				if ((count - 1)-2 >= 0)  // 回到上前前一页
					prevDummyKey = (String) queue.get((count - 1)-2);
				// 如果是回到上一页，而不是刚刚走出第一页，则加上dummykeyword
				if (prevDummyKey != null){
			        // The key sits in a single-quoted JavaScript string inside a double-quoted
			        // attribute, so it is escaped for JavaScript first and then for HTML; the
			        // browser undoes the HTML escaping before the script runs.
			        sb.append(
				              "onclick=\"JavaScript: document.forms[0].").append(this.dummyKeyName)
				              .append(".value='").append(escapeHtml(escapeJs(prevDummyKey))).append("' \"");
			    }
				sb.append(" />");
			}
		
		    sb.append(this.filler);
		         
			// NextPage appears only while the queue holds at least as many keys as the page number
			// n, and it sends queue[n-1], e.g. k3 on page 3 of [k1,k2,k3].
			if (count <= queueSize) {
				sb.append(
						"<input type=\"submit\" id=\"NextPage\" name=\"NextPage\" class=\"button\" value=\"")
						.append(format("NextPage")).append("\" ");
                nextDummyKey=(String) queue.get(count - 1); // 下一页的dummykey
				if (nextDummyKey != null)
					sb.append(
					     "onclick=\"JavaScript: document.forms[0].").append(this.dummyKeyName).append(
				              ".value='").append(escapeHtml(escapeJs(nextDummyKey))).append("' \"");
	            sb.append(" />"); 	
			} 
		
			//用于回到上一页面的 currentPageNo
			sb.append("<input type=\"hidden\" id=\"currentPageNo\" name=\"currentPageNo\" value=\""+pageNo+"\" />");
			
			// Every key is followed by a comma, giving e.g. k1,k2,k3, which the split above reads
			// back.
			StringBuffer sb2=new StringBuffer();
			for(Iterator it=queue.iterator();it.hasNext();)
			{
			    sb2.append(it.next()).append(",");
			}	
			
			sb.append("<input type=\"hidden\" id=\"dummyKeyQueue\" name=\"dummyKeyQueue\" value=\"")
			.append(escapeHtml(sb2)).append("\" />");
            
			// The key field is written empty; only a button's onclick fills it.
			sb.append("<input type=\"hidden\" id=\"")
			.append(this.dummyKeyName)
			.append("\" name=\"")
			.append(this.dummyKeyName)
			.append("\" />");	
	
			pageContext.getOut().print(sb.toString());	    
	    return Tag.SKIP_BODY;
		}catch (Exception ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
	}
	/**
	 * Pages the same way as the JavaScript variant, but the key for each button goes into a hidden
	 * _trsmapping field whose value reads e.g. PrevPage=?(fieldName,k1);. No dummyKeyName field is
	 * written here.
	 */
	private int doStartTagForXHTMLWithoutJS() throws JspException {
		String prevDummyKey=null;
		String nextDummyKey=null;

		String dummyKey = null;
		try {
			dummyKey = (String) ExpressionUtil.evalNotNull(
					"dummyKey", "dummyKey", dummyKeyValue, Object.class,
					this, pageContext);
			if (dummyKey != null
					&& dummyKey.trim().length() == 0) {
				dummyKey = null;
			}

		} catch (NullAttributeException e) {
			// could not find anything..
		}

        String dummyKeyQueue = pageContext.getRequest().getParameter(
            "dummyKeyQueue");
		
    	
		String currentPageNo = pageContext.getRequest().getParameter(
				"currentPageNo");
		int pageNo = 0;
		if (currentPageNo != null) {
			pageNo = Integer.parseInt(currentPageNo);
		}
			
		
        // 将dummyKeyQueue中的加到队列中
	    LinkedList queue = new LinkedList();
        
		if (dummyKeyQueue != null) {
			
			String result[] = (Pattern.compile(",").split(dummyKeyQueue));
			for (int i = 0; i < result.length; i++) {
				queue.add(result[i]);
			}
		}
		
    // 如果是点击上一页
		String prevPage = pageContext.getRequest().getParameter("PrevPage");
	
				if (prevPage!=null) 
				{
					
					
					// 当前页在队列范围内时，删除队列末尾的数值
					if (pageNo <= queue.size()) {
							queue.removeLast();
					
					} 
				    pageNo--;
				}else {
				    // 下一页
			        pageNo++;
					
				    // 如果是一个新的Dummy key，则加在末尾
				    if (dummyKey != null) {
						queue.add(dummyKey);
				    }
				    
			    }
			

    
        try {
		    int count=pageNo;
		    int queueSize = queue.size();
	        StringBuffer sb = new StringBuffer();
			if (count > 1) {
		
			   
				sb.append(
						"<input type=\"submit\" id=\"PrevPage\" name=\"PrevPage\" class=\"button\" value=\"")
						.append(format("PrevPage")).append("\" ");
				// 按“上一页”可能回到上一个查询的 dummykey
				if ((count - 1)-2 >= 0)  // 回到上前前一页
					prevDummyKey = (String) queue.get((count - 1)-2);
				sb.append(" />");
				// 如果是回到上一页，而不是刚刚走出第一页，则加上dummykeyword
				if (prevDummyKey != null ){
			        sb.append(
					"<input id=\"")
					.append("_trsmapping")
					.append("\" name=\"")
					.append("_trsmapping")
					.append("\" type=\"hidden\" value=\"PrevPage=?(")
					.append(this.dummyKeyName)
					.append(",")
					.append(escapeHtml(prevDummyKey))
					.append(");\" />");
			}
		
			}
		
		    sb.append(this.filler);
		
           
			if (count <= queueSize) {
				sb.append(
						"<input type=\"submit\" id=\"NextPage\" name=\"NextPage\" class=\"button\" value=\"")
						.append(format("NextPage")).append("\" ");
					sb.append(" />"); 
                           
				nextDummyKey= (String) queue.get(count - 1); // 下一页的dummykey
				if (nextDummyKey != null)
					sb.append(
					"<input id=\"")
					.append("_trsmapping")
					.append("\" name=\"")
					.append("_trsmapping")
					.append("\" type=\"hidden\" value=\"NextPage=?(")
					.append(this.dummyKeyName)
					.append(",")
					.append(escapeHtml(nextDummyKey))
					.append(");\" />");
			} 
			
			//用于回到上一页面的 currentPageNo
			sb.append("<input type=\"hidden\" id=\"currentPageNo\" name=\"currentPageNo\" value=\""+pageNo+"\" />");
			StringBuffer sb2=new StringBuffer();
			for(Iterator it=queue.iterator();it.hasNext();)
			{
			    sb2.append(it.next()).append(",");
			}	
			
			sb.append("<input type=\"hidden\" id=\"dummyKeyQueue\" name=\"dummyKeyQueue\" value=\"")
			.append(escapeHtml(sb2)).append("\" />");
            
			pageContext.getOut().print(sb.toString());	    
	    return Tag.SKIP_BODY;
		}catch (Exception ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
	
	}

	/**
	 * 从资源包中取得key对应的本地化文本
	 * @param key 资源标志
	 * @return 本地化文本，找不到时返回key本身
	 */
	private String format(String key) {
		// Any exception during the bundle lookup, such as a missing key, returns the key itself,
		// so the button then shows PrevPage or NextPage as its text.
		LocalizationContext lc = TagUtil.getLocalizationContext(pageContext);
		ResourceBundle bundle = lc.getResourceBundle();
		String valueString = key;
		try {
			valueString = bundle.getString(valueString);
		} catch (Exception e) {
			valueString = key;
		}

		return valueString;
	}

	/**
	 * 转义HTML属性值中的特殊字符
	 */
	private static String escapeHtml(Object value) {
		// Takes any object, such as the StringBuffer of queued keys, through String.valueOf; a
		// null argument becomes the text null.
		String s = String.valueOf(value);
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
	 * 转义JavaScript单引号字符串中的特殊字符
	 */
	private static String escapeJs(String s) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; a'b becomes a\'b.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	public void setDummyKeyName(String dummyKeyName) {
		this.dummyKeyName = dummyKeyName;
	}

	public void setDummyKeyValue(String dummyKeyValue) {
		this.dummyKeyValue = dummyKeyValue;
	}
	public void setFiller(String filler) {
		this.filler = filler;
	}
}
