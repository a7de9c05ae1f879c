/*
 * Base for chain commands that check and convert request values against named styles. When Spring
 * finishes setting the bean up, afterPropertiesSet gathers every Validator bean from the
 * application context and sorts them by ascending priority into an array. Subclasses find a style
 * bean with getStyle, and styleValidate merges the style's setting map with per-field attributes.
 * styleValidateInternal then runs, in priority order, each validator whose short name is an
 * attribute key. Until afterPropertiesSet runs, getSortedValidators returns an empty array, so no
 * validator fires.
 */
package com.melvitix.pe.core.extend.validation;

import com.melvitix.pe.chain.command.AbstractChannelCommand;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.validation.BreakableValidator;
import com.melvitix.pe.validation.ReturnValueValidator;
import com.melvitix.pe.validation.Style;
import com.melvitix.pe.validation.ValidationException;
import com.melvitix.pe.validation.Validator;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

public abstract class AbstractValidationCommand extends AbstractChannelCommand
		implements
			InitializingBean {
	private static class ValidatorComparator implements Comparator<Validator> {
		public int compare(Validator o1, Validator o2) {
			// Lower priority numbers sort first, so a validator with priority 1 runs before one
			// with priority 5.
			return o1.getPriority() - o2.getPriority();
		}
	}

	protected Log log = LogFactory.getLog(getClass());
	private List<Validator> bufferedValidators = new ArrayList<Validator>();
	/**
	 * Starts empty so that calls made before afterPropertiesSet see no validators rather than
	 * null.
	 */
	private Validator[] sortedValidators = new Validator[0];
	private ValidatorComparator validatorComparator = new ValidatorComparator();
	/**
	 * Subclasses use this to evaluate FieldList conditions against each list element.
	 */
	private Expr expr = new OgnlExpr();

	/**
	 * sort the buffered validators.
	 */
	protected void sortValidators() {
		Collections.sort(bufferedValidators, validatorComparator);
		// The array is a snapshot, so validators added to bufferedValidators later are not seen
		// until this method runs again.
		sortedValidators = bufferedValidators.toArray(new Validator[0]);
	}

	public void afterPropertiesSet() throws Exception {
		// getBeansOfType returns a map from bean name to bean, and only the beans are kept.
		Map validators = getApplicationContext().getBeansOfType(Validator.class);
		if (validators != null) {
			bufferedValidators.addAll(validators.values());
		}
		sortValidators();
	}

	/**
	 * get the sorted validators;should call after afterPropertiesSet.
	 *
	 * @return
	 */
	protected Validator[] getSortedValidators() {
		return sortedValidators;
	}

	/**
	 * parse the attribute string from a style string. <code>
	 *
	 * attr:min=1;max=10;
	 *
	 * </code>
	 *
	 * @param attr
	 * @return
	 */
	protected Map parseAttributes(String attr) {
		// Blank input gives null rather than an empty map, so styleValidate falls back to the
		// style's own setting alone.
		if (attr == null || attr.trim().length() == 0) {
			return null;
		}
		Map ret = new HashMap(5);
		// For "min=1;max=10;" the pieces are "min=1", "max=10" and a trailing empty piece, which
		// is skipped. The map becomes {min=1, max=10}. A piece without '=' maps its name to "".
		String attrs[] = StringUtils.delimitedListToStringArray(attr, ";");
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i].trim().length() == 0) {
				continue;
			}
			String item[] = StringUtils.delimitedListToStringArray(attrs[i], "=");
			ret.put(item[0], item.length > 1 ? item[1] : "");
		}
		return ret;
	}

	/**
	 * load a style by name.
	 *
	 * @param styleBeanName
	 * @return
	 */
	protected Style getStyle(Context context, String styleBeanName) {
		ApplicationContext tcContext = context.getTransactionConfig().getApplicationContext();
		// A style bean in the transaction's own context takes precedence over one with the same
		// name in this command's context.
		if (tcContext.containsBean(styleBeanName)) {
			return (Style) tcContext.getBean(styleBeanName);
		} else {
			return (Style) getApplicationContext().getBean(styleBeanName);
		}
	}

	/**
	 * the expression operator,default is ognl;
	 *
	 * @return
	 */
	protected Expr getExpr() {
		return expr;
	}

	/**
	 * validate a field with a Style(with Style-based attributes).
	 *
	 * @param style
	 * @param name
	 * @param value
	 * @param attributes
	 * @param context
	 * @return
	 * @throws ValidationException
	 */
	protected Object styleValidate(Style style, String name, Object value, Map attributes,
			Context context) throws ValidationException {
		Map setting = style.getSetting();
		Map attrs = null;
		if (setting != null) {
			// The style's setting is copied, so per-field attributes can override it without
			// changing the style's shared map. For example, setting {min=1,max=10} plus attributes
			// {max=5} gives {min=1,max=5}.
			attrs = new HashMap(setting);
			if (attributes != null) {
				attrs.putAll(attributes);
			}
		} else {
			if (attributes == null) {
				throw new PeRuntimeException("style_with_empty_attributes");
			}
			attrs = attributes;
		}
		return styleValidateInternal(style, name, value, attrs, context);
	}

	/**
	 * Arrays and lists are validated element by element through recursion, and the results are
	 * gathered into a new array; a List input therefore comes back as an array. Scalars run
	 * through the sorted validators.
	 */
	private Object styleValidateInternal(Style style, String name, Object value, Map attributes,
			Context context) throws ValidationException {
		if (value != null && value.getClass().isArray()) {
			Object[] objectArray = new Object[Array.getLength(value)];
			for (int index = 0; index < Array.getLength(value); index++) {
				Object item = Array.get(value, index);
				objectArray[index] = styleValidateInternal(style, name, item, attributes, context);
			}
			if (objectArray.length > 0) {
				try {
					// The array type is taken from the first result's runtime class. If that
					// result is null, or a later result has another type, the exception is caught
					// and the plain Object[] is returned. Primitive arrays come back as wrapper
					// arrays, because Array.get boxes each element.
					Object returnArray = Array.newInstance(objectArray[0].getClass(),
							objectArray.length);
					System.arraycopy(objectArray, 0, returnArray, 0, objectArray.length);
					return returnArray;
				} catch (Exception e) {
					// Maybe just return it.
					return objectArray;
				}
			} else {
				return objectArray;
			}
		} else if (value != null && value instanceof List) {
			List values = (List) value;
			Object[] objectArray = new Object[values.size()];
			if (values.size() > 0) {
				int size = values.size();
				for (int index = 0; index < size; index++) {
					Object item = values.get(index);
					objectArray[index] = styleValidateInternal(style, name, item, attributes,
							context);
				}
				try {
					Object returnArray = Array.newInstance(objectArray[0].getClass(),
							objectArray.length);
					System.arraycopy(objectArray, 0, returnArray, 0, objectArray.length);
					return returnArray;
				} catch (Exception e) {
					// Maybe just return it.
					return objectArray;
				}
			} else {
				return objectArray;
			}
		} else {
			Object val = value;
			Validator[] validators = getSortedValidators();
			for (Validator validator : validators) {
				String shortName = validator.getShortName();
				// A validator takes part only when its short name is a key in the merged
				// attributes. It receives the whole attribute map, not just its own value.
				String attributeValue = (String) attributes.get(shortName);
				if (attributeValue != null) {
					String message = null;
                    if (style.getMessages() != null) {
                        message = (String) style.getMessages().get(shortName);
                    }
					// The returned value replaces val, so later validators see the converted
					// value.
					if (validator instanceof ReturnValueValidator) {
						val = ((ReturnValueValidator) validator).validate(name, val, attributes,
								message, context);
					} else if (validator instanceof BreakableValidator) {
						// A true result stops the remaining, lower-priority validators and returns
						// the value as it stands.
						boolean breakFlag = ((BreakableValidator) validator).validate(name, val,
								attributes, message, context);
						if (breakFlag) {
							return val;
						}
					} else {
						// Validators of any other type are skipped and only logged.
						if (log.isDebugEnabled()) {
							log.debug("invalid validator:" + validator.getShortName() + " name:"
									+ name + " value:" + value);
						}
					}
				}
			}
			return val;
		}
	}
}
