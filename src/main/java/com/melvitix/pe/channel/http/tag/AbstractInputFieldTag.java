/*
 * Base for JSP tags that render one HTML input per element of items, with the input type chosen by
 * the subclass's getType, and mark as checked each option whose value matches currentValue, or
 * defaultValue when currentValue is null. An item may be a Map, a String/Number/Boolean, or any
 * other bean. Its label comes from optionName, where several comma-separated names are joined with
 * delimeter and may be localized through constantPrefix and the page's resource bundle, and its
 * value comes from optionValue. An optional OGNL condition filters items, and the XHTML flag
 * chooses between XHTML and plain HTML markup.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.TagSupport;

public abstract class AbstractInputFieldTag extends TagSupport {
	private String condition;
	/**
	 * Protected so subclasses can read or set the selected value(s), which may be an array, a List
	 * or a single object.
	 */
	protected Object currentValue;
	private String fieldName;
	private Object items;
	private String optionName;
	private String optionValue;
	private String constantPrefix;
	private String prefix = "";
	private String suffix;
	private String script = "";
	private String defaultValue; // currentValue为null时使用
	/**
	 * Separator placed between label parts only when optionName lists several names.
	 */
	private String delimeter = "/";

	public AbstractInputFieldTag() {
		super();
	}

	public int doEndTag() throws JspException
	{
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException {
		Object fieldValues = null;
		boolean checkedFlag = false;
		String fieldNameValue = null;
		boolean xhtml = TagUtil.getXHTMLFlag(pageContext);
		fieldValues = getCurrentValue();
		if (fieldValues == null)
		{
			// The default applies only when currentValue is null, not when it is an empty array or
			// List.
			fieldValues = getDefaultValue();
		}

		// items must be a List, since it is cast directly; a null list renders nothing.
		List itemList = (List) getItems();
		fieldNameValue = getFieldName();
		if (itemList == null)
			return SKIP_BODY;

		try {
			LocalizationContext lc = TagUtil.getLocalizationContext(pageContext);
			// The bundle is fetched once per tag and used for every label lookup below.
			ResourceBundle bundle = lc.getResourceBundle(); // get the current Resource Bundle
			// iterate
			for (Iterator it = itemList.iterator(); it.hasNext();) {
				Object item = it.next();
				// filter by condition
				if (condition != null)
				{
					Expr expr = new OgnlExpr();
					// The condition is evaluated by OgnlExpr with the item passed as its last
					// argument; the result is unboxed, so it must be a non-null Boolean, and false
					// skips the item.
					Boolean b = (Boolean)expr.getValue(condition, null, item);
					if (!b)
					{
						continue;
					}
				}

				String optionNameText; // name of option
				String optionValueText; // value of option

				if (item instanceof Map)
				{
					// Example: optionName "code,name" with constantPrefix "type," gives prefixes
					// ["type"], because split drops trailing empty strings; an item with code "A"
					// gets the label bundle["type.A"] + "/" + name, and the name part stays raw.
					String[] names = pattern.split(getOptionName());
					if (names.length == 1)
					{
						optionNameText = (String)((Map)item).get(getOptionName());
					}
					else
					{
						String[] prefixes = null;
						if (getConstantPrefix() != null)
						{
							prefixes = pattern.split(getConstantPrefix());
						}
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < names.length; ++i)
						{
							if (i != 0)
							{
								sb.append(delimeter);
							}
							Object tmpObject = ((Map)item).get(names[i]);
							if (tmpObject != null && prefixes != null && i < prefixes.length &&
								prefixes[i] != null && prefixes[i].length() > 0)
							{
								try
								{
									// Any exception, including a missing key, leaves the raw value
									// in the label.
									tmpObject = bundle.getString(prefixes[i] + "." + tmpObject.toString());
								}
								catch(Exception ex)
								{
								}
							}
							// A null map value is appended as "null".
							sb.append(tmpObject);
						}
						optionNameText = sb.toString();
					}
					// String.valueOf turns a missing value into the text "null", which then takes
					// part in matching.
					optionValueText = String.valueOf(((Map)item).get(getOptionValue()));
				}
				else if (item instanceof String
						|| item instanceof Number
						|| item instanceof Boolean)
				{
					optionNameText = item.toString(); // use toString as name
					try
					{
						if (constantPrefix != null)
							optionNameText = bundle.getString(constantPrefix + "." + optionNameText);
					}
					catch(Exception ex)
					{
						// not a valid key, do nothing
					}
					optionValueText = item.toString();
				}
				else
				{
					String[] names = pattern.split(getOptionName());
					if (names.length == 1)
					{
						// A single name is read as a bean property; for several names each one is
						// evaluated separately by OgnlExpr against the item.
						optionNameText = (String)BeanUtil.getBeanProperty(item, getOptionName());
					}
					else
					{
						String[] prefixes = null;
						if (getConstantPrefix() != null)
						{
							prefixes = pattern.split(getConstantPrefix());
						}
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < names.length; ++i)
						{
							if (i != 0)
							{
								sb.append(delimeter);
							}
							Expr expr = new OgnlExpr();
							Object tmpObject = expr.getValue(names[i], null, item);
							if (tmpObject != null && prefixes != null && i < prefixes.length &&
								prefixes[i] != null && prefixes[i].length() > 0)
							{
								try
								{
									tmpObject = bundle.getString(prefixes[i] + "." + tmpObject.toString());
								}
								catch(Exception ex)
								{
								}
							}
							sb.append(tmpObject);
						}
						optionNameText = sb.toString();
					}
					optionValueText = String.valueOf(BeanUtil.getBeanProperty(item, getOptionValue()));
				}

	            // Reset for each item, so one option's match does not carry over to the next.
	            checkedFlag = false;
				do
				{
					if (fieldValues == null)
					{
						checkedFlag = false;
						break;
					}
		            // This mirrors AbstractCheckedTag, but list elements and single values are
		            // compared by toString(). So Integer 1 matches option "1". Array elements
		            // are compared the same way.
		            if (fieldValues.getClass().isArray()) {
		                int len = Array.getLength(fieldValues);
		                for(int i = 0; i < len; i++)
		                {
		                    Object fieldItem = Array.get(fieldValues, i);
		                    if(fieldItem != null && optionValueText.equals(fieldItem.toString()))
		                    {
		                        checkedFlag = true;
		                        break;
		                    }
		                }
		                break;
		            }
		            if (fieldValues instanceof List) {
		                List list = (List) fieldValues;
						for (Iterator listIt = list.iterator(); listIt.hasNext();) {
		                    Object entry = listIt.next();
		                    if(entry != null && optionValueText.equals(entry.toString()))
		                    {
		                        checkedFlag = true;
		                        break;
		                    }
		                }
		                break;
		            }
					if (optionValueText.equals(fieldValues.toString())) {
		                checkedFlag = true;
		                break;
		            }
				}while(false);
				if (xhtml)
				{
					// XHTML output also writes an id equal to the field name, uses
					// checked="checked" and closes the tag with "/>"; the plain form below has no
					// id.
					String checked = checkedFlag ? "checked=\"checked\"" : "";
					StringBuilder sb = new StringBuilder();
					// Only the option value and label go through escapeHtml; prefix, field name,
					// script and suffix are written exactly as given.
					sb.append(getPrefix()).append("<input type=\"").append(getType())
						.append("\" id=\"").append(fieldNameValue).append("\" name=\"")
						.append(fieldNameValue).append("\" value=\"").append(escapeHtml(optionValueText))
						.append("\" ").append(getScript()).append(" ").append(checked)
						.append("/>").append(escapeHtml(optionNameText))
						.append(suffix == null ? "<br/>" : suffix);
					pageContext.getOut().print(sb.toString());
				}
				else
				{
					String checked = checkedFlag ? "checked" : "";
					StringBuilder sb = new StringBuilder();
					sb.append(getPrefix()).append("<input type=\"").append(getType())
						.append("\" name=\"")
						.append(fieldNameValue).append("\" value=\"").append(escapeHtml(optionValueText))
						.append("\" ").append(getScript()).append(" ").append(checked)
						.append(">").append(escapeHtml(optionNameText))
						.append(suffix == null ? "<br>" : suffix);
					pageContext.getOut().print(sb.toString());
				}
			}
		} catch (IOException ex) {
			// Write failures are wrapped with the same resource key that AbstractCheckedTag uses.
			throw new JspException("pe.http.tag_fail_to_write", ex);
		}
		return SKIP_BODY;
	}
	public String getOptionName() {
		return optionName;
	}
	public String getOptionValue() {
		return optionValue;
	}
	public void setOptionName(String string) {
		optionName = string;
	}
	public void setOptionValue(String string) {
		optionValue = string;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String string) {
		fieldName = string;
	}
	public String getPrefix() {
		return prefix;
	}
	public String getSuffix() {
		return suffix;
	}
	public void setPrefix(String string) {
		prefix = string;
	}
	public void setSuffix(String string) {
		suffix = string;
	}
	protected abstract String getType();
	public String getConstantPrefix() {
		return constantPrefix;
	}
	public void setConstantPrefix(String string) {
		constantPrefix = string;
	}
	public String getScript() {
		return script;
	}
	public void setScript(String string) {
		script = string;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}
	public void setDefaultValue(String value)
	{
		this.defaultValue = value;
	}

	// splits comma-separated optionName and constantPrefix lists
	private static Pattern pattern = Pattern.compile(",");

	/**
	 * Escapes the five characters &, <, >, " and ', so "a<b" becomes "a&lt;b". Null returns null,
	 * which the builder then appends as "null".
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
		{
			return null;
		}
		// The 16 extra characters of capacity leave room for a few entity expansions before the
		// builder has to grow.
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			switch (c)
			{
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
	public void setDelimeter(String value)
	{
		// There is no getter; the delimiter only affects labels built from several names.
		delimeter = value;
	}

	public void setCondition(String value)
	{
		condition = value;
	}

	public Object getCurrentValue()
	{
		return currentValue;
	}

	public void setCurrentValue(Object values)
	{
		this.currentValue = values;
	}

	public Object getItems()
	{
		return items;
	}

	public void setItems(Object value)
	{
		this.items = value;
	}
}
