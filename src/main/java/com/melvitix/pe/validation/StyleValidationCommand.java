/*
 * Validates and converts the configured fields of a transaction in place. channelExecute passes
 * each field and its current context value to doValidation, which follows the field definition. A
 * style string picks a Style bean and runs styleValidate, a Map recurses into named sub-fields,
 * and a FieldList filters each row of a list and recurses into it. styleValidate merges the
 * style's default settings with inline attributes. styleValidateInternal then runs the sorted
 * validators whose short name appears in those attributes, handling arrays and lists element by
 * element. Validators must be supplied through setValidators before use; until then none run.
 */
package com.melvitix.pe.validation;

import com.melvitix.pe.chain.command.AbstractChannelCommand;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

public class StyleValidationCommand extends AbstractChannelCommand {

	protected Log log = LogFactory.getLog(getClass());

	/**
	 * sort the validators by priority.
	 */
	public void setValidators(List<Validator> bufferedValidators) {
		// Sorts the caller's list in place by ascending priority, then keeps an array snapshot, so
		// later changes to the list do not affect validation.
		Collections.sort(bufferedValidators,c);
		this.sortedValidators = bufferedValidators.toArray(new Validator[0]);
	}

	// ******field & method for single validator**********/
	private Validator[] sortedValidators = new Validator[0];
	private Expr expr = new OgnlExpr();

	class MYComparator implements Comparator<Validator> {
		public int compare(Validator o1, Validator o2) {
			// Lower priority runs first: priority 1 precedes 5.
			return o1.getPriority() - o2.getPriority();
		}
	}
	MYComparator c = new MYComparator();
	
	protected boolean channelExecute(Context context, Map setting)
			throws PeException {
		Map fields = context.getTransactionConfig().getFields();

		if (fields == null) {
			return false;
		}

		for (Iterator it = fields.keySet().iterator(); it.hasNext();) {
			String fieldName = (String) it.next();
			Object fieldDefinition = fields.get(fieldName);
			// Whatever doValidation returns replaces the field's value in the context;
			// channelExecute returns false on every path.
			context.setData(fieldName, doValidation(fieldName, fieldDefinition, context.getData(fieldName), context) );
		}

		return false;
	}

	protected Object doValidation(String name, Object fieldDefinition, Object value, Context context)
			throws PeException {
		if (fieldDefinition == null
				|| (fieldDefinition instanceof String && ((String) fieldDefinition)
						.length() == 0)) {
			return value;
		}

		if (fieldDefinition instanceof String) {
			String styleString = (String) fieldDefinition;
			Map attributes = null;
			// A style string such as "number{min=1;max=9}" splits into the bean name "number" and
			// its attributes. A '{' at position 0 is not treated as the start of attributes, and
			// the first '}' closes the list.
			int offset = styleString.indexOf('{');
			if (offset > 0) {
				int offset2 = styleString.indexOf('}');
				if (offset2 <= 0) {
					throw new PeException("Style_String_is_invalid:" + name);
				}

				String attrStr = styleString.substring(offset + 1, offset2);
				attributes = parseAttributes(attrStr);
				styleString = styleString.substring(0, offset);
			}

			Style style = null;
			ApplicationContext tcContext = context.getTransactionConfig().getApplicationContext();
			// The transaction's own application context is searched first, then this command's.
			if (tcContext.containsBean(styleString)) {
				style = (Style) tcContext.getBean(styleString);
			} else {
				style = (Style) getApplicationContext().getBean(styleString);
			}
			
			return styleValidate(style, name, value, attributes, context);
		}

		if (fieldDefinition instanceof Map) {
			Map currentMap = (Map) value;
			for (Iterator it = ((Map) fieldDefinition).keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				
				// Sub-field names are joined with a dot: "user" and "name" give "user.name"; with
				// an empty name, the result is just the key.
				StringBuilder fullName = new StringBuilder(name);
				if (name.length() > 0) {
					fullName.append('.');
				}
				
				fullName.append(key);

				// Each sub-result is written back into the value map; when the map is null, the
				// sub-fields are still validated against null.
				Object object = doValidation(fullName.toString(), ((Map) fieldDefinition).get(key), currentMap == null ? null : currentMap.get(key), context);
				if (currentMap != null) {
					currentMap.put(key, object);
				}
			}
			return value;
		}

		if (fieldDefinition instanceof FieldList) {
			FieldList fieldList = (FieldList) fieldDefinition;
			String condition = fieldList.getCondition();

			List list = (List) value;
			if (list == null) {
				return value;
			}
			Map fieldListDefinition = fieldList.getFields();

			int i = 0;
			for (Iterator listit = list.iterator(); listit.hasNext();) {
				Map currentMap = (Map) listit.next();
				if (condition != null && condition.length() > 0) {
					// Rows whose condition is false are removed from the list itself. The index
					// still advances, so names keep their original positions: with row 1 removed,
					// the next row is validated as "items[2]".
					boolean b = (Boolean) expr.getValue(condition, null,currentMap);
					if (!b) {
						listit.remove();
						i++;
						continue;
					}
				}

				String fullname = new StringBuffer(name).append('[')
						.append(i).append("]").toString();
				// The row map's entries are replaced by validated values through the Map branch;
				// the returned object is ignored because that branch returns the row itself.
				doValidation(fullname, fieldListDefinition, currentMap, context);
				i++;
			}

			return value;
		}

		return value;
	}

	private Map parseAttributes(String attr) {
		if (attr == null || attr.trim().length() == 0)
			return null;

		Map ret = new HashMap(5);
		String[] attrs = StringUtils.delimitedListToStringArray(attr, ";");
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i].trim().length() != 0) {
				String[] item = StringUtils.delimitedListToStringArray(attrs[i],
						"=");
				// Each non-blank item needs an '=': "min=1" maps min to 1, while an item without
				// one makes item[1] throw ArrayIndexOutOfBoundsException.
				ret.put(item[0], item[1]);
			}
		}
		return ret;
	}

	/**
	 * call the validators to validate specified value, return the validated
	 * value.
	 */
	public Object styleValidate(Style style, String name, Object value, Map attributes, Context context)
			throws ValidationException {

		Map setting = style.getSetting();
		Map attrs;
		// Copies the style's setting so inline attributes override defaults without changing the
		// shared map: setting {max=9} with inline {max=5} gives max=5. Without a setting the
		// inline map is used as is; with neither, style_with_empty_attributes is thrown.
		if (setting != null) {
			attrs = new HashMap(setting);
			if (attributes != null) {
				attrs.putAll(attributes);
			}
		} else if (attributes == null) {
			throw new PeRuntimeException("style_with_empty_attributes");
		} else {
			attrs = attributes;
		}

		return styleValidateInternal(style, name, value, attrs, context);
	}

	
	private Object styleValidateInternal(Style style, String name, Object value, Map attributes, Context context)
			throws ValidationException {
		if (value != null && value.getClass().isArray()) {
			Object[] objectArray = new Object[Array.getLength(value)];
			for(int index=0; index < Array.getLength(value); index++){
				Object item = Array.get(value, index);
				// Each element is validated under the same field name.
				objectArray[index] = styleValidateInternal(style, name, item, attributes, context);
			}
			//尝试生成实例对象检测是否为ReturnValue数组:
			if(objectArray.length > 0){
				try {
					// Builds an array typed by the first result's class; if the first result is
					// null or the classes are mixed, this throws and the plain Object[] is
					// returned instead.
					Object returnArray = Array.newInstance(objectArray[0].getClass(), objectArray.length);
					System.arraycopy(objectArray, 0, returnArray, 0, objectArray.length);
					return returnArray;
				} catch(Exception e){
					return objectArray;
				}
			}
			return objectArray;
		}else if(value != null && value instanceof List) {
			List values = (List)value;
			// Lists come back as arrays, not lists, and an empty list gives an empty Object[].
			Object[] objectArray = new Object[values.size()];
			if(!values.isEmpty()){
				for(int index=0, size=values.size(); index < size; index++){
					Object item = values.get(index);
					objectArray[index] = styleValidateInternal(style, name, item, attributes, context);
				}
				try {
					Object returnArray = Array.newInstance(objectArray[0].getClass(), objectArray.length);
					System.arraycopy(objectArray, 0, returnArray, 0, objectArray.length);
					return returnArray;
				} catch(Exception e){
					return objectArray;
				}
			}
			return objectArray;
		}else {
			Object val = value;
			// Validators run in priority order, each only if its short name is a key in the
			// attributes. The message passed in is the style's entry for that short name, or null
			// when the style has none.
			for (Validator validator : sortedValidators) {
				String shortName = validator.getShortName();
				String attributeValue = (String)attributes.get(shortName);
				if (attributeValue != null && validator != null) {
					String message = null;
					if (style.getMessages() != null) {
						message = (String) style.getMessages().get(shortName);
					}
					
					if(validator instanceof ReturnValueValidator) {
						// A ReturnValueValidator's result feeds the next validator, so conversions
						// chain.
						val = ((ReturnValueValidator)validator).validate(name, val, attributes, message, context);
					}else if (validator instanceof BreakableValidator) {
						boolean breakFlag = ((BreakableValidator) validator).validate(name, val, attributes, message, context);
						// A BreakableValidator that returns true ends the run with the value as
						// converted so far.
						if (breakFlag) return val;
					}else {
						// Validators of neither kind are only logged at debug level.
						log.debug("invalid validator:" + validator.getShortName() + " name:" + name + " value:" + value);
					}
					
				}
			}

			return val;
		}
	}
}
