/*
 * Validates each configured field in the same way as StyleValidationCommand, but collects failures
 * instead of stopping at the first one. Each ValidationException or ValidationRuntimeException
 * from a field or a rule is logged and added to a list. If the list is not empty at the end, one
 * MultiValidationRuntimeException carrying all of them is thrown. Each top-level field's result is
 * written back into the context before the transaction rules run, so the rules see converted
 * values.
 */
package com.melvitix.pe.core.extend.validation;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.ValidationMessage;
import com.melvitix.pe.validation.FieldList;
import com.melvitix.pe.validation.MultiValidationRuntimeException;
import com.melvitix.pe.validation.Rule;
import com.melvitix.pe.validation.Style;
import com.melvitix.pe.validation.ValidationException;
import com.melvitix.pe.validation.ValidationRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GreedyValidationCommand extends AbstractValidationCommand {

	protected boolean channelExecute(Context context, Map setting) throws PeException {
		Map fields = context.getTransactionConfig().getFields();
		// Without field definitions, the rules are skipped as well.
		if (fields == null) {
			return false;
		}
		List<ValidationMessage> exceptionList = new ArrayList<ValidationMessage>();
		for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			final String fieldName = (String) entry.getKey();
			Object fieldDefinition = entry.getValue();
			context.setData(
					fieldName,
					doValidation(fieldName, fieldDefinition, context.getData(fieldName), context,
							exceptionList));
		}
		List list = context.getTransactionConfig().getRules();
		if (list != null) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				Rule rule = (Rule) it.next();
				try {
					rule.exec(context);
				} catch (ValidationException ve) {
					if (log.isDebugEnabled()) {
						log.debug(ve.getMessage(), ve);
					}
					((List) exceptionList).add(ve);
				} catch (ValidationRuntimeException vre) {
					if (log.isDebugEnabled()) {
						log.debug(vre.getMessage(), vre);
					}
					((List) exceptionList).add(vre);
				}
			}
		}
		// Returning false is the only result when every field and rule passes.
		if (exceptionList.size() > 0) {
			throw new MultiValidationRuntimeException(exceptionList);
		} else {
			return false;
		}
	}

	/**
	 * do validation;refer to doValidation in the StyleValidationCommand.
	 */
	protected Object doValidation(String name, Object fieldDefinition, Object value,
			Context context, List<ValidationMessage> exceptionList) throws PeException {
		if (fieldDefinition == null || fieldDefinition instanceof String) {
			if (fieldDefinition == null || ((String) fieldDefinition).length() == 0) {
				return value;
			}
			String styleString = (String) fieldDefinition;
			Map attributes = null;
			int offset = styleString.indexOf('{');
			// '{' must come after at least one character, so "num{min=1;max=10}" gives style "num"
			// with attributes {min=1,max=10}. A '{' at position 0 leaves the whole string as the
			// style name. Text after '}' is dropped.
			if (offset > 0) {
				attributes = new HashMap(5);
				int offset2 = styleString.indexOf('}');
				if (offset2 > 0) {
					String attrStr = styleString.substring(offset + 1, offset2);
					// This replaces the empty map; for "num{}" it becomes null, so only the
					// style's setting is used.
					attributes = parseAttributes(attrStr);
					styleString = styleString.substring(0, offset);
				} else {
					throw new PeException("Style_String_is_invalid:" + name);
				}
			}
			Style style = getStyle(context, styleString);
			// When validation fails, the error is recorded and control falls through to return the
			// original value unchanged.
			try {
				return styleValidate(style, name, value, attributes, context);
			} catch (ValidationException ve) {
				if (log.isDebugEnabled()) {
					log.debug(ve.getMessage(), ve);
				}
				((List) exceptionList).add(ve);
			} catch (ValidationRuntimeException vre) {
				if (log.isDebugEnabled()) {
					log.debug(vre.getMessage(), vre);
				}
				((List) exceptionList).add(vre);
			}
		} else if (fieldDefinition instanceof Map) {
			Map currentMap = (Map) value;
			for (Iterator it = ((Map) fieldDefinition).keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				// Nested names join with dots, so key "line1" under "address" becomes
				// "address.line1"; an empty parent name gives just "line1".
				StringBuffer fullName = new StringBuffer(name);
				if (name.length() > 0) {
					fullName.append('.');
				}
				fullName.append(key);
				Object object = doValidation(fullName.toString(), ((Map) fieldDefinition).get(key),
						currentMap.get(key), context, exceptionList);
				// Results are written back into the same map, which is changed in place and
				// returned as the value.
				currentMap.put(key, object);
			}
		} // generic list.
		else if (fieldDefinition instanceof FieldList) {
			FieldList fieldList = (FieldList) fieldDefinition;
			String condition = fieldList.getCondition();
			List list = (List) value;
			Map fieldListDefinition = fieldList.getFields();
			int i = 0;
			for (Iterator listit = list.iterator(); listit.hasNext();) {
				Map currentMap = (Map) listit.next();
				// do the condition test.
				if (condition != null && condition.length() > 0) {
					// An element whose condition is false is removed from the list in place. The
					// index still advances, so names keep original positions: if element 0 is
					// removed, the next is reported as "items[1]".
					boolean b = (Boolean) getExpr().getValue(condition, null, currentMap);
					if (!b) {
						listit.remove();
						i++;
						continue;
					}
				}
				String fullname = new StringBuffer(name).append('[').append(i).append("]")
						.toString();
				// The result is ignored because the nested map call already stored converted
				// values into currentMap.
				doValidation(fullname, fieldListDefinition, currentMap, context, exceptionList);
				i++;
			}
		}
		return value;
	}
}
