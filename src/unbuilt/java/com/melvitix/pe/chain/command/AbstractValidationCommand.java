/*
 * Validates transaction fields by walking every entry of the transaction config's field map. For
 * each one, the subclass's doValidation turns the context's current value into an output, and that
 * output replaces the value in the context.
 */
package com.melvitix.pe.chain.command;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 校验字段数据是否合法
 *
 */
public abstract class AbstractValidationCommand extends AbstractChannelCommand {

	protected Log log = LogFactory.getLog(getClass());

	public AbstractValidationCommand() {
	}

	/**
	 * A null rule map leaves every field untouched; both that path and the full pass return false.
	 */
	protected boolean channelExecute(Context context, Map params) throws PeException {
		Map rules = context.getTransactionConfig().getFields();
		if (rules == null)
			return false;
		Set keys = rules.keySet();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			String key = (String) i.next();
			Object rule = rules.get(key);
			Object input = context.getData(key);
			Object output = doValidation(key, rule, input, context);
			context.setData(key, output);
		}
		return false;
	}

	/**
	 * The result is stored under the same key, so returning the input unchanged leaves that field
	 * as it was.
	 */
	protected abstract Object doValidation(String key, Object rule, Object input, Context context) throws PeException;
}
