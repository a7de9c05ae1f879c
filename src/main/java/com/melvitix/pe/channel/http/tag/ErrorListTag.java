/*
 * Writes the request's list of error messages into the page as JSON, once the optional condition
 * allows it. doStartTag evaluates condition as an EL Boolean, and a false or null result ends the
 * tag without output. Otherwise the list under errorListName is encoded by JsonUtils and written;
 * nothing is written when that attribute is absent.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.channel.http.JsonUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;
import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

/**
 * 错误信息标签类。
 * 该标签读取请求中的错误信息列表，编码为JSON后写入到页面上。
 * 设置了condition且其值不为true时不输出。
 * 本标签可以多次使用。
 *
 */
public class ErrorListTag extends TagSupport {

	/**
	 * EL expression; when unset, output depends on no condition.
	 */
	private String condition;

	private String errorListName = "_exceptionMessageList";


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
		try {
			if (condition != null) {
				try {
					Boolean conditionValue = (Boolean) ExpressionUtil.evalNotNull("condition", "condition", condition,Boolean.class, this, pageContext);
					if (!conditionValue.booleanValue()) {
						return Tag.SKIP_BODY;
					}
				} catch (NullAttributeException ex) {
					return Tag.SKIP_BODY;
				}
			}

			List<Map> messages = (List) pageContext.getRequest().getAttribute(errorListName);
			if (messages != null) {
				String errors = JsonUtils.encode(messages);
				pageContext.getOut().write(errors);
			}
		} catch (IOException ex) {
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}

		// The body is never evaluated, whatever the outcome.
		return Tag.SKIP_BODY;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public void setErrorListName(String errorListName) {
		this.errorListName = errorListName;
	}
}
