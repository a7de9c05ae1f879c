/*
 * Prints the data a transaction page signs as a flat string of name=value~|~ pairs, with values
 * read from request-scope attributes. When transactionId is set, the field definitions come from
 * the TransactionConfig bean of that name in the ApplicationContext stored on the request.
 * signField then walks them recursively, skipping password-like and skipSignature fields and
 * expanding FieldList rows into indexed names. Otherwise the comma-separated fieldList names are
 * printed in order.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.validation.FieldList;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.context.ApplicationContext;

/**
 * 生成签名控件的定义的标签。
 * 此标签生成的内容为指定交易签名时所需的内容,只在对交易签名的jsp页面中使用。
 * 
 *
 */
public class Data2SignTag extends TagSupport {

	/*
	 * 需要输出的Field的列表
	 */
	private String fieldList;
	
	/**
	 * When set, the config-driven mode is used and fieldList is ignored.
	 */
	private String transactionId;

	/**
	 * 
	 * 构造函数。
	 */
	public Data2SignTag() {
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
	 * 输出待签名的数据。
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 * @return 标签执行完毕后的操作
	 * @throws JspException 输出异常
	 */
	public int doStartTag() throws JspException {

		try {
			if (transactionId != null) {
				// The ApplicationContext must be stored on the request under
				// Constants.TRANSACTION_APPLICATION_CONTEXT_ATTRIBUTE, and the bean named
				// transactionId must be a TransactionConfig.
				ApplicationContext wc = (ApplicationContext) this.pageContext.getRequest().getAttribute(Constants.TRANSACTION_APPLICATION_CONTEXT_ATTRIBUTE);
				TransactionConfig tc = (TransactionConfig) wc.getBean(transactionId);
				StringBuilder sb = new StringBuilder();
				Map fields = tc.getFields();
				if (fields == null) {
					// A config without fields prints nothing.
					return super.SKIP_BODY;
				}
				// Pairs follow the key order of the map returned by getFields, so the signed
				// string depends on that map's ordering.
				for (Iterator it = fields.keySet().iterator(); it.hasNext();) {
					String fieldName = (String) it.next();
					Object fieldDefinition = fields.get(fieldName);
					String sign = this.signField(fieldName, fieldDefinition, null);
					sb.append(sign);
				}
				this.pageContext.getOut().print(sb.toString());
			} else {
				StringBuilder sb = new StringBuilder();
				// Every listed name is printed even when absent; "Amt,Acct" with only Amt=100
				// gives Amt=100~|~Acct=~|~.
				String[] fields = this.fieldList.split(",");
				for (int i = 0; i < fields.length; i++) {
					Object value = this.pageContext.getAttribute(fields[i],
							this.pageContext.REQUEST_SCOPE);
					sb.append(fields[i]).append("=").append(
							(value == null ? "" : value)).append("~|~");
				}
				this.pageContext.getOut().print(sb.toString());
			}
		} catch (IOException ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
		return super.SKIP_BODY;

	}
	
	/**
	 * Returns the text for one field definition. A String is a leaf and yields "" for the four
	 * password-like names, for definitions containing skipSignature=true, and for exactly
	 * "FileStyle". A Map nests definitions, a FieldList expands into rows, and any other type
	 * yields "".
	 */
	private String signField(String fieldName, Object fieldDefinition,
			Object fieldValue) {
    	if (fieldDefinition instanceof String) {
    		if (fieldName.equals("Password")
                   || fieldName.equals("OTPPassword") 
    		        || fieldName.equals("PayCode")
    		        || fieldName.equals("TrsPassword")) {
				return "";
			}
	        
			if (((String) fieldDefinition).indexOf("skipSignature=true") >= 0) {
				return "";
			}
			if (fieldDefinition.equals("FileStyle")){
				return "";
			}
    		// For leaves inside FieldList rows, a non-null row value replaces the request
    		// attribute, so a null row value falls back to the request attribute with the full
    		// indexed name.
    		Object value = this.pageContext.getAttribute(fieldName,
				this.pageContext.REQUEST_SCOPE);
    	    if (fieldValue != null) {
     		value = fieldValue;
	        }
    		StringBuilder sb = new StringBuilder();
		sb.append(fieldName).append("=").append(
				(value == null ? "" : value)).append("~|~");
		return sb.toString();
    	} else if (fieldDefinition instanceof Map) {
    		StringBuilder sb = new StringBuilder();
    		for (Iterator it = ((Map)fieldDefinition).keySet().iterator(); it.hasNext();) {
    			Object key = it.next();
    			// The key is appended with no separator, so prefix "Items[0]." and key "Name" give
    			// "Items[0].Name".
    			String fullName = fieldName + key;
    			sb.append(this.signField(fullName, ((Map)fieldDefinition).get(key),
    					((Map)fieldValue).get(key)));
    		}
    		return sb.toString();
    	} else if (fieldDefinition instanceof FieldList) {
    		FieldList fieldList = (FieldList) fieldDefinition;
    		if (fieldList.isSkipSignature()) {
    			return "";
    		}
    		Map fieldListDefinition = fieldList.getFields();
    		StringBuilder sb = new StringBuilder();
    		// The request attribute must be a List of row Maps; two rows under Items give
    		// Items[0].… and then Items[1].… pairs.
    		List values = (List) this.pageContext.getAttribute(fieldName,
          		this.pageContext.REQUEST_SCOPE);
    		if (values != null) {
    			int i = 0;
    			for (Iterator it = values.iterator(); it.hasNext();) {
    				Map value = (Map) it.next();
    				String fullname = fieldName + "[" + i + "].";
    				sb.append(this.signField(fullname, fieldListDefinition, value));
    				i++;
    			}
    		}
    		return sb.toString();
    	}
    	return "";
	}
	/**
	 * @param string
	 */
	public void setFieldList(String string) {
		fieldList = string;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

}
