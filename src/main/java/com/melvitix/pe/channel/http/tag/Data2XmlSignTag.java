/*
 * Builds an XML SignData document for a signing control and prints it in one piece. It holds an
 * optional TradeType element with a localized name, the required page-scope _PE_TIMESTAMP, and a
 * Fields section. Fields come from the fieldList names or, when fieldList is absent, from the
 * transaction's configured definitions with the same skip rules as Data2SignTag. format supplies
 * each name attribute, filtered by displayFields and suffixed by displayFieldSuffix. Scalar values
 * are XML-escaped and then have backslashes doubled. FieldList rows go into CDATA as
 * [i].name=value pairs with quote escaping, and escapeJsChar toggles both escapes.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.validation.FieldList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

/**
 * 生成签名控件的定义的标签。
 * 此标签生成的内容为指定交易签名时所需的内容,只在对交易签名的jsp页面中使用。
 * 
 *
 */
public class Data2XmlSignTag extends TagSupport {

	/*
	 * 需要输出的Field的列表
	 */
	private String fieldList;

	/**
	 * Adds the TradeType element; it is also the bean name read when fieldList is absent.
	 */
	private String transactionId;
	//显示的字段
	private List displayFields;

	/**
	 * When false, both replaceJSSepcialChar and replaceJSSlash return the plain string form.
	 */
	private boolean escapeJsChar = true;

    /**
     * 显示字段后面的后缀
     */
	private String displayFieldSuffix;

	/**
	 * 
	 * 构造函数。
	 */
	public Data2XmlSignTag() {
		super();
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 * @return 标签执行完毕后的操作
	 * @throws JspException 输出异常
	 */
	public int doEndTag() throws JspException {
		return super.EVAL_PAGE;
	}

	/**
	 * returnKey is true only for the trade type: then displayFields is not checked and a missing
	 * bundle entry falls back to the key itself. For fields, null means no name attribute is
	 * written. Any label found gets the suffix, so "Amt" labelled "Amount" with suffix ":" gives
	 * "Amount:".
	 */
	private String format(String key, boolean returnKey) {
	  if (!returnKey && displayFields != null && !displayFields.contains(key)) {
	      return null;
	  }

      LocalizationContext lc =  TagUtil.getLocalizationContext(this.pageContext);
      ResourceBundle bundle = lc.getResourceBundle();
      String fmt = null;
      try {
          fmt = bundle.getString(key);
      } catch (Exception e) {
          if (returnKey) {
              fmt = key;
          }
      }

      if (fmt == null) {
          return null;
      }

      if (displayFieldSuffix != null) {
          return fmt + displayFieldSuffix;
      }

      return fmt;

    }

	/**
	 * 转义引号和反斜杠等JavaScript特殊字符。
	 */
	private String replaceJSSepcialChar(Object value) {
		String s = String.valueOf(value);
        // The character class holds a single quote, a pipe, a double quote and a backslash, and
        // each one gets a backslash before it, so O'Neil becomes O\'Neil.
        return escapeJsChar ? s.replaceAll("(['|\"|\\\\])", "\\\\$1") : s;
	}

	private String replaceJSSlash(Object value) {
		String s = String.valueOf(value);
        // Doubles each backslash, so a\b becomes a\\b.
        return escapeJsChar ? s.replaceAll("\\\\", "\\\\\\\\") : s;
	}


	/**
	 * 输出XML格式的待签名数据。
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 * @return 标签执行完毕后的操作
	 * @throws JspException 输出异常
	 */
	public int doStartTag() throws JspException {
		try {
			StringBuilder sb = new StringBuilder();
			// Everything is buffered and printed only at the end, so an early return or exception
			// writes nothing.
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<SignData>");
			if (transactionId != null) {
				sb.append("<TradeType name=\"");
				sb.append(format(transactionId, true));
				sb.append("\">").append(transactionId).append("</TradeType>");
			}

			// The timestamp must be a Long in page scope; when missing, an
			// IllegalArgumentException propagates unwrapped.
			Long ts = (Long)this.pageContext.getAttribute(
					"_PE_TIMESTAMP", this.pageContext.PAGE_SCOPE);
			if (ts == null) {
				throw new IllegalArgumentException("no timestamp");
			}
			sb.append("<Timestamp>");
			sb.append(ts.longValue());
			sb.append("</Timestamp>");
			sb.append("<Fields>");
			// Here fieldList takes precedence over transactionId, unlike in Data2SignTag.
			if (this.fieldList != null) {
				String[] fields = this.fieldList.split(",");
				for (int i = 0; i < fields.length; i++) {
					Object value = this.pageContext.getAttribute(fields[i],
							this.pageContext.REQUEST_SCOPE);
					String desc = format(fields[i], false);
					sb.append("<").append(fields[i]);
					if (desc != null) {
						sb.append(" name=\"").append(desc).append("\"");
					}
					// Values are XML-escaped first and then have backslashes doubled; an absent
					// value gives an empty element.
					sb.append(">").append(
							(value == null ? "" : replaceJSSlash(TagUtil.escapeXml(value.toString()))));
					sb.append("</").append(fields[i]).append(">");
				}
			} else {
				ApplicationContext wc = (ApplicationContext) this.pageContext.getRequest().getAttribute(Constants.TRANSACTION_APPLICATION_CONTEXT_ATTRIBUTE);
				TransactionConfig tc = (TransactionConfig) wc.getBean(transactionId);
				Map fields = tc.getFields();
				if (fields == null) {
					// Returning here also drops the header and timestamp already buffered.
					return super.SKIP_BODY;
				}
				for (Iterator it = fields.keySet().iterator(); it.hasNext();) {
					String fieldName = (String) it.next();
					Object fieldDefinition = fields.get(fieldName);
					// Only String and FieldList definitions produce elements; definitions of any
					// other type are left out.
					if (fieldDefinition instanceof String) {
			    		if (fieldName.equals("Password")
                                   || fieldName.equals("OTPPassword") 
			                    || fieldName.equals("PayCode")
			                    || fieldName.equals("TrsPassword")
			                ) {
							continue;
						}
						if (((String) fieldDefinition).indexOf("skipSignature=true") >= 0) {
							continue;
						}
						if (fieldDefinition.equals("FileStyle")){
							continue;
						}
			    		Object value = this.pageContext.getAttribute(fieldName,
							this.pageContext.REQUEST_SCOPE);
						String desc = format(fieldName, false);
						sb.append("<").append(fieldName);
						if (desc != null) {
							sb.append(" name=\"").append(desc).append("\"");
						}
						sb.append(">").append(
								(value == null ? "" : replaceJSSlash(TagUtil.escapeXml(value.toString()))));
						sb.append("</").append(fieldName).append(">");
			    	} else if (fieldDefinition instanceof FieldList) {
			    		FieldList fieldList = (FieldList) fieldDefinition;
			    		if (fieldList.isSkipSignature()) {
			    			continue;
			    		}
			    		Object value = this.pageContext.getAttribute(fieldName,
			          		this.pageContext.REQUEST_SCOPE);
			    		// An absent list attribute writes no element for the field.
			    		if (value != null) {
			    			sb.append("<").append(fieldName)
			    			  .append(" multi=\"true\"").append(">");
			    			// Row values inside CDATA are not XML-escaped, only quote-escaped by
			    			// replaceJSSepcialChar.
			    			sb.append("<![CDATA[");
			    			List list = (List) value;
			    			int size = list.size();
			    			Map listFields = fieldList.getFields();
			    			for (int i = 0; i < size; i++) {
		    					Map map = (Map)list.get(i);
		        				for (Iterator it0 = listFields.entrySet().iterator();it0.hasNext();) {
		        					Map.Entry e0 = (Map.Entry)it0.next();
		        					String name0 = (String) e0.getKey();
		        					Object fieldDef = e0.getValue();
		        					// Only String column definitions without skipSignature=true
		        					// and not equal to "FileStyle" are written.
		        					if (!(fieldDef instanceof String)
		        							|| ((String) fieldDef).indexOf("skipSignature=true") >= 0
		        							|| fieldDef.equals("FileStyle")) {
		        						continue;
		        					}
		        					Object value0 = map.get(name0);
		        					sb.append('[').append(i).append(']')
		        					  .append('.').append(name0);
		        					sb.append("=");
			    			        sb.append(value0 == null?
			        				         "" : replaceJSSepcialChar(value0));
		        					// ~|~ separates pairs across rows; two rows of one column give
		        					// [0].Name=a~|~[1].Name=b.
		        					if (it0.hasNext() || i < size - 1)
		        					    sb.append("~|~");
		        				}
			    			}
			    			sb.append("]]>");
			    			sb.append("</").append(fieldName).append(">");
			    		}
			    	}
				}
			}
			sb.append("</Fields>");
			sb.append("</SignData>");
			this.pageContext.getOut().print(sb.toString());

		} catch (IOException ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
		return super.SKIP_BODY;

	}

	/**
	 * @param string
	 */
	public void setFieldList(String string) {
		fieldList = string;
	}

    public void setDisplayFields(String string) {
        // Spring's tokenizeToStringArray trims each name and drops empty ones, so "Amt, Acct,"
        // gives [Amt, Acct].
        this.displayFields = Arrays
                .asList(StringUtils.tokenizeToStringArray(string,","));
    }
    
    public void setDisplayFieldSuffix(String suffix) {
        this.displayFieldSuffix = suffix;
    }

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setEscapeJsChar(boolean escapeJsChar) {
		this.escapeJsChar = escapeJsChar;
	}
}
