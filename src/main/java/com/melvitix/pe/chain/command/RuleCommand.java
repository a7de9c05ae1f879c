/*
 * Executes the rules listed in the transaction config against the context in list order; an
 * exception from any rule ends the run early.
 */
package com.melvitix.pe.chain.command;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.Rule;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 执行规则
 */
public class RuleCommand extends AbstractChannelCommand {
	private Map setting;

	/**
	 * 依次执行交易配置中的规则
	 * 
	 *
	 */
	protected boolean channelExecute(Context context, Map setting)
			throws PeException {
		List rules = context.getTransactionConfig().getRules();
		// A missing rule list makes the command a no-op returning false.
		if (rules == null)
			return false;

		Iterator iter = rules.iterator();
		Rule rule;
		while (iter.hasNext()) {
			rule = (Rule) iter.next();
			rule.exec(context);
		}

		return false;
	}
}
