/*
 * Writes one HTML anchor pointing at trsName + ".do?", with a query string built from the value
 * attribute, and skips it when an optional condition evaluated by OgnlExpr against that value is
 * false. A Map value has either all its entries or only the fieldList names turned into
 * URL-encoded parameters, with request attributes filling in missing names. Any other value
 * becomes the single parameter named keyName. In ajax mode the URL goes into an onClick call of
 * ajaxFunction instead of href. The link text comes from the keyName entry, from its bundle label,
 * or from the first value, and is XML-escaped.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.core.Locale2Charset;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 生成锚的Tag。
 * 
 *
 */
public class AnchorTag extends TagSupport {

    /**
     * 用于存放输出数据的对象  
     */
    private Object value = "${item}";

    /**
     * 锚调用的目标交易ID
     */
    private String trsName;

    /**
     * 可选项，用于限定调用目标交易时输出域的显示样式，显示的域以半角的逗号分隔，如消息中有包含则显示，反之则屏蔽
     */
    private String fieldList;

    /**
     * 可选项，默认值为第一个域<p>
     * 用于表示访问目标交易的键值且作为该值的显示样式
     */
    private String keyName;

    /**
     * 可选项，用于锚链接中链接参数（URL中'?'后的键值对）的补充
     */
    private String append;

    /**
     * 可选项，条件表达式，满足该表达式条件时才显示该锚超链接
     */
    private String condition;
    
    //define attributes for Ajax support
    private boolean ajax = false;
    /**
     * Name of the JavaScript function written into onClick, called as function('url', spanId,
     * form, this).
     */
    private String ajaxFunction = "post2Server";
    /**
     * Written as a quoted JavaScript string argument, or as the literal null when unset.
     */
    private String spanId;
    /**
     * Written unquoted, so it must be a JavaScript expression; the literal null is used when
     * unset.
     */
    private String form;
    
    
    /**
     * 空功能方法。
     * @return int 本Tag执行完毕后的操作代码
     * @throws JspException 输出异常
     */
    public int doEndTag() throws JspException {
        // EVAL_PAGE lets the rest of the JSP page run after the anchor.
        return super.EVAL_PAGE;
    }

    /**
     * 输出标签内容。
     * @return int 本Tag执行完毕后的操作代码
     * @throws JspException 输出异常
     */
    public int doStartTag() throws JspException {

        Object item = null;
        // The request encoding is kept only when it is UTF-8 in any letter case; a missing or
        // other encoding is replaced by the charset Locale2Charset gives for the request locale,
        // and that charset is used by every URLEncoder.encode call below.
        String codeset = this.pageContext.getRequest()
            .getCharacterEncoding();
        if (codeset == null || ! codeset.equalsIgnoreCase("UTF-8")) {
        	codeset = Locale2Charset.getCharset(this.pageContext.getRequest().getLocale()); 
        }

        try {
            // 获取用于输出的bean对象

            item = this.value;
            // A null value writes nothing at all, not even the opening tag.
            if (item == null) {
                return SKIP_BODY;
            }
            if (this.condition != null) {

                // 条件表达式非空，检查条件是否满足
                Expr expr = new OgnlExpr();
                // The expression result is cast to Boolean, so the condition must yield a boolean
                // when run against the item.
                boolean b = ((Boolean)expr.getValue(this.condition,
                        null, item)).booleanValue();
                if (b == false) {
                    // 条件不满足，忽略该Tag
    				return SKIP_BODY;
                }
            }
            // sb holds the URL; in ajax mode it starts with function(' so the URL becomes the
            // first string argument. For example, trsName "Acct" without ajax prints <a href=" and
            // sb starts with Acct.do?.
            StringBuilder sb = new StringBuilder();
            if (ajax) {
				this.pageContext.getOut().print("<a href=\"####\" onClick=\"");
				sb.append(ajaxFunction).append("('");
				sb.append(this.trsName).append(".do?");
		    } else {
			    this.pageContext.getOut().print("<a href=\"");
			    sb.append(this.trsName).append(".do?");
		    }


            // 将bean对象的getXXX方法所返回的值转换为请求参数
            // 放置在URL的？后面
            if (item instanceof Map) {
                // Without fieldList every entry becomes a parameter in the map's own iteration
                // order, and the first value is kept as the default link text.
                if (this.fieldList == null) {
                    boolean first = true;
                    Object firstValue = null;
                    for (Iterator it = ((Map)item).entrySet()
                        .iterator(); it.hasNext();) {
                        // '&' goes before every entry except the first; {a=1, b=x y} gives
                        // a=1&b=x+y, and a null value gives an empty one such as a=.
                        if (first == false) {
                            sb.append('&');
                        }
                        Map.Entry entry = (Map.Entry)it.next();
                        if (first) {
                            first = false;
                            firstValue = entry.getValue();
                        }
                        sb.append(entry.getKey())
                          .append('=')
                          .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue().toString(), codeset));
                    }
                    // append is printed verbatim right after the last parameter, not URL-encoded.
                    this.pageContext.getOut().print(sb.toString());
                    if (this.append != null) {
                        this.pageContext.getOut().print(this.append);
                    }
                    // Closes the onClick call: ', ends the URL string, then spanId or null, then
                    // form or null, then this. With spanId "res" and no form this prints
                    // ','res',null,this);" >.
                    if (ajax) {
 					   sb = new StringBuilder();
 					   sb.append("',");
 					   if (spanId != null)
 						   sb.append("'").append(spanId).append("',");
 					   else
 						   sb.append("null,");
 					   
 					   if (form != null)
 					       sb.append(form).append(",this);\" >");
 					   else
 						   sb.append("null").append(",this);\" >");
 					   
 					   this.pageContext.getOut().print(sb.toString());
 					   
 				    } else {
 					    this.pageContext.getOut().print("\">");
 				    }
                    // The keyName entry is the link text; when the map has no such entry, keyName
                    // itself is printed through its bundle label.
                    if (this.keyName != null) {
                        Object obj = ((Map)item).get(this.keyName);
                        if (obj == null) {
                            this.pageContext.getOut()
                                .print(format(this.keyName));
                        } else {
                            this.pageContext.getOut()
                                .print(TagUtil.escapeXml(String.valueOf(obj)));
                        }
                    } else {
                        // With no keyName the first entry's value is shown; an empty map shows the
                        // text "null".
                        this.pageContext.getOut()
                            .print(TagUtil.escapeXml(String.valueOf(firstValue)));
                    }
                } else {
                    // Only the listed names are used, in the listed order, and each is looked up
                    // in the map and then in the request attributes.
                    boolean first = true;
                    String[] fields = this.fieldList.split(",");
                    for (int i = 0; i < fields.length; i++) {
                        if (first) {
                            first = false;
                        } else {
                        	// The separator is added even when a field's value turns out null, so
                        	// "a,b,c" with b missing gives a=1&&c=3.
                        	sb.append('&');
                        }
                        Object itemValue = ((Map)item).get(fields[i]);
                        if (itemValue == null) {
                            itemValue = this.pageContext.getRequest().getAttribute(fields[i]);
                        }
                        if (itemValue != null) {
                        	sb.append(fields[i]).append('=')
                        	  .append(URLEncoder.encode(itemValue.toString(), codeset));
                        }
                    }
                    this.pageContext.getOut().print(sb.toString());
                    if (this.append != null) {
                        this.pageContext.getOut().print(this.append);
                    }
                    if (ajax) {
  					   sb = new StringBuilder();
  					   sb.append("',");
  					   if (spanId != null)
  						   sb.append("'").append(spanId).append("',");
  					   else
  						   sb.append("null,");
  					   
  					   if (form != null)
 					       sb.append(form).append(",this);\" >");
 					   else
 						   sb.append("null").append(",this);\" >");
  					   
  					   this.pageContext.getOut().print(sb.toString());
  					   
  				    } else {
  					    this.pageContext.getOut().print("\">");
  				    }
                    if (this.keyName != null) {
                        Object obj = ((Map)item).get(this.keyName);
                        if (obj == null) {
                            this.pageContext.getOut()
                                .print(format(this.keyName));
                        } else {
                            this.pageContext.getOut()
                                .print(TagUtil.escapeXml(String.valueOf(obj)));
                        }
                    } else {
                        // Without keyName the text is the map's value for the first listed field;
                        // the request-attribute fallback is not applied here, so a field missing
                        // from the map shows "null".
                        this.pageContext.getOut()
                            .print(TagUtil.escapeXml(String.valueOf(((Map)item).get(fields[0]))));
                    }
                }
            } else {
                // A non-Map value is the single parameter named keyName; for value 42 and keyName
                // "id" the URL is Acct.do?id=42.
                sb.append(this.keyName)
                  .append('=')
                  .append(URLEncoder.encode(item.toString(), codeset));
                this.pageContext.getOut()
                    .print(sb.toString());
                if (this.append != null) {
                    this.pageContext.getOut()
                        .print(this.append);
                }
                if (ajax) {
					   sb = new StringBuilder();
					   sb.append("',");
					   if (spanId != null)
						   sb.append("'").append(spanId).append("',");
					   else
						   sb.append("null,");
					   
					   if (form != null)
					       sb.append(form).append(",this);\" >");
					   else
						   sb.append("null").append(",this);\" >");
					   
					   this.pageContext.getOut().print(sb.toString());
					   
				    } else {
					    this.pageContext.getOut().print("\">");
				    }
                this.pageContext.getOut()
                    .print(TagUtil.escapeXml(String.valueOf(item)));
            }
            // The closing tag is written by all three branches.
            this.pageContext.getOut()
                .print("</a>");
        } catch (IOException e) {
            // Only write failures are wrapped; the message is the key pe.http.tag_fail_to_write.
            throw new JspException("pe.http.tag_fail_to_write", e);
        }
        // SKIP_BODY means any tag body is never evaluated.
        return SKIP_BODY;
    }

    

    /**
     * @param fieldList The fieldList to set.
     */
    public void setFieldList(String fieldList) {
        this.fieldList = fieldList;
    }

    /**
     * @param trsName The trsName to set.
     */
    public void setTrsName(String trsName) {
        this.trsName = trsName;
    }

    /**
     * @param keyName The keyName to set.
     */
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * @param append The append to set.
     */
    public void setAppend(String append) {
        this.append = append;
    }

    /**
     * @param condition 设置的表达式条件字符串
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }
    
    public void setAjax (boolean ajax)  {
		this.ajax = ajax;
	}
	 public  void setForm (String form) {
		this.form = form;
	}
	 public  void setSpanId (String id) {
		this.spanId = id;
	}
	 public   void setAjaxFunction(String ajaxFunction) {
		this.ajaxFunction = ajaxFunction;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
	
	   /**
	    * Returns the label for key from the page's localization-context bundle, or key itself when
	    * getString throws, for example for a missing entry.
	    */
	   private String format(String key) {
	        LocalizationContext lc =  TagUtil.getLocalizationContext(this.pageContext);
	        ResourceBundle bundle = lc.getResourceBundle();
	        String valueString = key;
	        try {
	            valueString = bundle.getString(valueString);
	        } catch (Exception e) {
	            return key;
	        }
	        return valueString;

	    }

}
