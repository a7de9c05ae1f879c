/*
 * Validates every field that the transaction configuration defines, writes each result back into
 * the context, and then runs the configured rules. doValidation chooses by the kind of definition:
 * a style string with optional {attributes}, a map of nested field definitions, or a FieldList
 * applied to each map in a list. Any exception from a field or a rule ends the command, so later
 * fields and rules are not checked.
 */
package com.melvitix.pe.core.extend.validation;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.FieldList;
import com.melvitix.pe.validation.Rule;
import com.melvitix.pe.validation.Style;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * implements validation based on the style.
 * @see Style
 * @see com.melvitix.pe.validation.Validator
 */
public class StyleValidationCommand extends AbstractValidationCommand {

	protected boolean channelExecute(Context context, Map setting) throws PeException {
		Map fields = context.getTransactionConfig().getFields();
		// With no field definitions the command does nothing, not even the rules.
		if (fields == null) {
			return false;
		}
		for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			final String fieldName = (String) entry.getKey();
			Object fieldDefinition = entry.getValue();
			context.setData(fieldName,
					doValidation(fieldName, fieldDefinition, context.getData(fieldName), context));
		}
		List list = context.getTransactionConfig().getRules();
		if (list != null) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				Rule rule = (Rule) it.next();
				rule.exec(context);
			}
		}
		// Reached only when every field and rule passes without throwing.
		return false;
	}

	/**
	 * do the single validation .
	 *
	 * @param name
	 *            the full name of a field,e.g. address.line1.
	 * @param fieldDefinition
	 *            field vs. style-string or definition of children fields(if
	 *            parameter value type is a map).
	 * @param value
	 * @param context
	 * @return
	 * @throws PeException
	 */
	protected Object doValidation(String name, Object fieldDefinition, Object value, Context context)
			throws PeException {
		if (fieldDefinition == null || fieldDefinition instanceof String) {
			if (fieldDefinition == null || ((String) fieldDefinition).length() == 0) {
				return value;
			}
			String styleString = (String) fieldDefinition;
			Map attributes = null;
			int offset = styleString.indexOf('{');
			// A '{' at position 0 is not treated as an attribute block, so the whole string is
			// used as the style name.
			if (offset > 0) {
				attributes = new HashMap(5);
				int offset2 = styleString.indexOf('}');
				if (offset2 > 0) {
					String attrStr = styleString.substring(offset + 1, offset2);
					attributes = parseAttributes(attrStr);
					styleString = styleString.substring(0, offset);
				} else {
					throw new PeException("Style_String_is_invalid:" + name);
				}
			}
			Style style = getStyle(context, styleString);
			// Exceptions from the style's validators propagate straight out, unlike the collecting
			// variant.
			return styleValidate(style, name, value, attributes, context);

		} else if (fieldDefinition instanceof Map) {
			Map currentMap = (Map) value;
			for (Iterator it = ((Map) fieldDefinition).keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				StringBuffer fullName = new StringBuffer(name);
				if (name.length() > 0) {
					fullName.append('.');
				}
				fullName.append(key);
				Object object = doValidation(fullName.toString(), ((Map) fieldDefinition).get(key),
						currentMap == null ? null : currentMap.get(key), context);
				if (currentMap != null) {
					currentMap.put(key, object);
				}
			}
		} // generic list.
		else if (fieldDefinition instanceof FieldList) {
			FieldList fieldList = (FieldList) fieldDefinition;
			String condition = fieldList.getCondition();
			List list = (List) value;
			// A missing list is returned as is, with no per-element checks.
			if (list == null) {
				return value;
			}
			Map fieldListDefinition = fieldList.getFields();
			int i = 0;
			for (Iterator listit = list.iterator(); listit.hasNext();) {
				Map currentMap = (Map) listit.next();
				// do the condition test.
				if (condition != null && condition.length() > 0) {
					// The condition is evaluated against each element map; a false result removes
					// that element from the list in place.
					boolean b = (Boolean) getExpr().getValue(condition, null, currentMap);
					if (!b) {
						listit.remove();
						// The index advances for removed elements too, so reported names such as
						// "items[2]" match original positions.
						i++;
						continue;
					}
				}
				String fullname = new StringBuffer(name).append('[').append(i).append("]")
						.toString();
				doValidation(fullname, fieldListDefinition, currentMap, context);
				i++;
			}
		}
		// For map and list definitions the same object is returned, changed in place.
		return value;
	}

}
