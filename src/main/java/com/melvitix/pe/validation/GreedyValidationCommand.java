/*
 * Validates a transaction's data against its configured field definitions and rules, and collects
 * every validation failure instead of stopping at the first one. channelExecute walks the field
 * definitions through the recursive doValidation, writes each possibly converted value back into
 * the context, and then runs the transaction rules. A string definition names a Style bean with
 * optional inline attributes, which styleValidate merges with the style's own settings. The
 * validators are applied in priority order by styleValidateInternal. OSGi bind and unbind
 * callbacks maintain that validator set at runtime. Any collected failures are thrown together as
 * one MultiValidationRuntimeException.
 */
package com.melvitix.pe.validation;

import com.melvitix.pe.chain.command.AbstractChannelCommand;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.ValidationMessage;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.context.ApplicationContext;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.osgi.service.importer.ServiceReferenceProxy;
import org.springframework.util.StringUtils;

/**
 * <p>
 * Title: 贪婪的校验Command
 * </p>
 * <p>
 * Description:
 * 
 * 收到数据Map后立即批量校验,累计校验信息后统一抛出
 * </p>
 */
public class GreedyValidationCommand extends AbstractChannelCommand implements
		BundleContextAware {
	/**
	 * Orders validators by ascending priority, so a lower priority number runs earlier.
	 */
	class MYComparator implements Comparator<Validator> {
		public int compare(Validator o1, Validator o2) {
			return o1.getPriority() - o2.getPriority();
		}
	}

	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * 创建一般校验器缓存对象
	 */

	private List<Validator> bufferedValidators = new ArrayList();

	/**
	 * 创建排序后的校验器列表（按优先级排序）
	 */
	public volatile Validator[] sortedValidators = new Validator[0];

	private Expr expr = new OgnlExpr();

	/**
	 * 数据校验处理
	 * 
	 * @param context
	 *            Context
	 * @return boolean
	 * @throws PeException
	 */
	protected boolean channelExecute(Context context, Map props)
			throws PeException {
		Map fields = context.getTransactionConfig().getFields();
		// With no field map, the transaction rules are skipped as well.
		if (fields == null) {
			return false;
		}
		List<ValidationMessage> exceptionList = new ArrayList();
		// 获取交易数据
		for (Iterator it = fields.keySet().iterator(); it.hasNext();) {
			String fieldName = (String) it.next();
			Object fieldDefinition = fields.get(fieldName);
			// 调用字段校验
			context.setData(fieldName, doValidation(fieldName, fieldDefinition,
					context.getData(fieldName), context, exceptionList));
		}

		// 执行交易定义的校验规则
		List list = context.getTransactionConfig().getRules();
		// Rule failures go into the same list as field failures, so one exception can report both
		// kinds.
		if (list != null) {
			for (Iterator it1 = list.iterator(); it1.hasNext();) {
				Rule rule = (Rule) it1.next();
				try {
					rule.exec(context);
				} catch (ValidationException ve) {
					if (log.isDebugEnabled()) {
						log.debug(ve.getMessage(), ve);
					}
					exceptionList.add(ve);
				} catch (ValidationRuntimeException vre) {
					if (log.isDebugEnabled()) {
						log.debug(vre.getMessage(), vre);
					}
					exceptionList.add(vre);
				}
			}
		}

		if (exceptionList.size() > 0) {
			throw new MultiValidationRuntimeException(exceptionList);
		}

		return false;
	}

	/**
	 * 对单个字段的校验处理
	 * 
	 * @param name
	 *            String 字段名称
	 * @param fieldDefinition
	 *            Object 字段定义
	 * @param value
	 *            Object 字段值
	 * @param context
	 *            Context 交易上下文
	 * @return Object 返回处理后的数据
	 * @throws PeException
	 */
	protected Object doValidation(String name, Object fieldDefinition,
			Object value, Context context,
			List<ValidationMessage> exceptionList) throws PeException {
		// Map and FieldList definitions recurse into nested values, and any other non-string
		// definition leaves the value untouched.
		if (fieldDefinition != null && !(fieldDefinition instanceof String)) {
			if (fieldDefinition instanceof Map) {
				Map currentMap = (Map) value;
				for (Iterator it = ((Map) fieldDefinition).keySet().iterator(); it
						.hasNext();) {
					Object key = it.next();
					StringBuffer fullName = new StringBuffer(name);
					// Builds dotted paths: the name "acct" with the key "no" gives "acct.no",
					// while an empty name gives just "no"; the value here must itself be a Map.
					if (name.length() > 0) {
						fullName.append('.');
					}
					fullName.append(key);
					Object object = doValidation(fullName.toString(),
							((Map) fieldDefinition).get(key),
							currentMap.get(key), context, exceptionList);
					currentMap.put(key, object);
				}
				return value;
			} else if (fieldDefinition instanceof FieldList) {
				FieldList fieldList = (FieldList) fieldDefinition;
				String condition = fieldList.getCondition();
				List list = (List) value;
				Map fieldListDefinition = fieldList.getFields();
				int i = 0;
				for (Iterator listit = list.iterator(); listit.hasNext();) {
					Map currentMap = (Map) listit.next();
					if (condition != null && condition.length() > 0) {
						boolean b = ((Boolean) expr.getValue(condition, null,
								currentMap)).booleanValue();
						if (!b) {
							listit.remove();
							// The index still advances for removed elements, so names keep their
							// original positions: if element 1 of three is dropped, the third
							// element is reported as "list[2]".
							i++;
							continue;
						}
					}
					String fullname = new StringBuffer(name).append('[')
							.append(i).append("]").toString();
					doValidation(fullname, fieldListDefinition, currentMap,
							context, exceptionList);
					i++;
				}
				return value;
			} else {
				return value;
			}
		}

		if (fieldDefinition == null
				|| ((String) fieldDefinition).length() == 0) {
			return value;
		}

		String styleString = (String) fieldDefinition;

		Map attributes = null;

		// A definition such as "amount{maxlen=10;required=true}" becomes the style bean "amount"
		// with two attributes; a '{' at position 0 is not treated as the start of an attribute
		// block.
		int offset = styleString.indexOf('{');
		if (offset > 0) {
			attributes = new HashMap(5);
			int offset2 = styleString.indexOf('}');
			if (offset2 <= 0) {
				throw new PeException("Style_String_is_invalid:" + name);
			}
			String attrStr = styleString.substring(offset + 1, offset2);
			attributes = parseAttributes(attrStr);
			styleString = styleString.substring(0, offset);
		}
		ApplicationContext tcContext = context.getTransactionConfig()
				.getApplicationContext();
		Style style = null;
		// The transaction's own application context takes precedence over the command's, so a
		// transaction can override a shared style bean of the same name.
		if (tcContext.containsBean(styleString)) {
			style = (Style) tcContext.getBean(styleString);
		} else {
			style = (Style) this.getApplicationContext().getBean(styleString);
		}
		try {
			return styleValidate(style, name, value, attributes, context);
		} catch (ValidationException ve) {
			if (log.isDebugEnabled()) {
				log.debug(ve.getMessage(), ve);
			}
			exceptionList.add(ve);
		} catch (ValidationRuntimeException vre) {
			if (log.isDebugEnabled()) {
				log.debug(vre.getMessage(), vre);
			}
			exceptionList.add(vre);
		}

		// On a validation failure the original unconverted value is returned, and the error is
		// only recorded.
		return value;
	}

	/**
	 * Returns null for blank input; otherwise each non-blank ';'-separated entry is split on '='
	 * into a key and a value, without trimming.
	 */
	private Map parseAttributes(String attr) {
		if (attr == null || attr.trim().length() == 0) {
			return null;
		}
		Map ret = new HashMap(5);
		String[] attrs = StringUtils.delimitedListToStringArray(attr, ";");
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i].trim().length() == 0) {
				continue;
			}
			String[] item = StringUtils.delimitedListToStringArray(attrs[i],
					"=");
			ret.put(item[0], item[1]);
		}

		return ret;
	}

	public Object styleValidate(Style style, String name, Object value,
			Map attributes, Context context) throws ValidationException {
		Map setting = style.getSetting();
		Map attrs;
		// Per-field attributes override the style's settings key by key: a setting of maxlen=10
		// with a field attribute of maxlen=5 gives 5.
		if (setting != null) {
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

	private Object styleValidateInternal(Style style, String name,
			Object value, Map attributes, Context context)
			throws ValidationException {
		// Arrays and lists are validated element by element with the same attributes, and both
		// come back as arrays.
		if (value != null && value.getClass().isArray()) {
			Object[] objectArray = new Object[Array.getLength(value)];
			for (int i = 0; i < Array.getLength(value); i++) {
				Object item = Array.get(value, i);
				objectArray[i] = styleValidateInternal(style, name, item,
						attributes, context);
			}

			if (objectArray.length > 0) {
				try {
					// The result array takes the class of the first element. If a later element
					// has another class, arraycopy throws ArrayStoreException; if the first
					// element is null, a NullPointerException is thrown. Either way, a plain
					// Object[] is returned instead.
					Object returnArray = Array.newInstance(objectArray[0]
							.getClass(), objectArray.length);
					System.arraycopy(objectArray, 0, returnArray, 0,
							objectArray.length);
					return returnArray;
				} catch (Exception e) {
					return objectArray;
				}

			} else {
				return objectArray;
			}

		} else if (value != null && value instanceof List) {
			List values = (List) value;
			Object[] objectArray = new Object[values.size()];
			if (values.size() > 0) {
				for (int i = 0, size = values.size(); i < size; i++) {
					Object item = values.get(i);
					objectArray[i] = styleValidateInternal(style, name, item,
							attributes, context);
				}
				try {
					Object returnArray = Array.newInstance(objectArray[0]
							.getClass(), objectArray.length);
					System.arraycopy(objectArray, 0, returnArray, 0,
							objectArray.length);
					return returnArray;
				} catch (Exception e) {
					return objectArray;
				}

			} else {
				return objectArray;
			}

		}
		Object val = value;
		// Only validators whose short name appears as an attribute key take part, and their error
		// message is looked up by the same short name in the style's messages.
		for (Validator validator : sortedValidators) {
			String shortName = validator.getShortName();
			String attributeValue = (String) attributes.get(shortName);
			if (attributeValue == null) {
				continue;
			}
			String message = null;
			if (style.getMessages() != null) {
				message = (String) style.getMessages().get(shortName);
			}
			if (validator instanceof ReturnValueValidator)// ReturnValueValidator
			{
				// A returning validator may convert the value, and the converted value is what
				// later validators receive.
				val = ((ReturnValueValidator) validator).validate(name, val,
						attributes, message, context);
			} else if (validator instanceof BreakableValidator) {
				boolean breakFlag = ((BreakableValidator) validator).validate(
						name, val, attributes, message, context);
				// A breakable validator returning true stops the remaining validators for this
				// value.
				if (breakFlag) {
					return val;
				}
			} else {
				log.debug("invalid validator:" + validator.getShortName()
						+ " name:" + name + " value:" + value);
				continue;
			}

		}
		return val;
	}

	MYComparator c = new MYComparator();

	private BundleContext bundleContext;

	/**
	 * The reference arrives as a Spring proxy and is unwrapped to the real OSGi reference before
	 * the service is fetched; the list is then re-sorted and republished.
	 */
	public synchronized void onBind(ServiceReference sr) {
		ServiceReference serviceReference = ((ServiceReferenceProxy) sr)
				.getTargetServiceReference();
		Validator validator = (Validator) bundleContext
				.getService(serviceReference);
		if (log.isDebugEnabled()) {
			log.debug("bind:" + validator);
		}
		bufferedValidators.add(validator);
		Collections.sort(bufferedValidators, c);
		sortedValidators = bufferedValidators.toArray(new Validator[0]);
	}

	public synchronized void onUnbind(ServiceReference sr) {
		ServiceReference serviceReference = ((ServiceReferenceProxy) sr)
				.getTargetServiceReference();
		Validator validator = (Validator) bundleContext
				.getService(serviceReference);
		if (log.isDebugEnabled()) {
			log.debug("unbind:" + validator);
		}
		bufferedValidators.remove(validator);
		Collections.sort(bufferedValidators, c);
		sortedValidators = bufferedValidators.toArray(new Validator[0]);
		// The service was fetched twice, once in onBind and once above, so it is released twice to
		// return its usage count to where it was before binding.
		bundleContext.ungetService(serviceReference);
		bundleContext.ungetService(serviceReference);
	}

	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;

	}

}
