/*
 * Executes every Rule configured on the transaction config against the context, in list order, for
 * the channels the parent class admits.
 */
package com.melvitix.pe.chain.command;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.Rule;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 规则或校验执行
 *
 */
public class RuleCommand extends AbstractChannelCommand {


	private Map extraFields;

	public RuleCommand() {
	}
	
	/**
	 * A null rule list means nothing runs, and either way the result is false.
	 */
	protected boolean channelExecute(Context context, Map params) throws PeException {
		List rules = context.getTransactionConfig().getRules();
		if (rules == null)
			return false;
		Iterator iter = rules.iterator();
		while (iter.hasNext()) {
			Rule rule = (Rule) iter.next();
			rule.exec(context);
		}
		return false;
	}

}
