package com.melvitix.rule;

import com.melvitix.rule.ibs.IbsRule;
import com.melvitix.rule.ibs.IbsRuleNode;
import com.melvitix.rule.ibs.IbsRulePath;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The rules of the bank nodes, built once from their definitions and kept for lookup.
 */
public class CachedRulePool {
	private Map rules = new HashMap();

	/**
	 * @return the rule defined under "node/type/key", or null
	 */
	public Object getRule(IbsRuleNode node, IbsRulePath path) {
		return rules.get(node + "/" + path);
	}

	/**
	 * @param definitions "node/type/key" to the rule definition, e.g.
	 *        "BankNode1/TrsDef/Common.PicSecurityToken.imageTransfer" to "Y"
	 */
	public void setRules(Map definitions) {
		Map built = new HashMap();
		for (Iterator it = definitions.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			built.put(entry.getKey(), new IbsRule((String) entry.getValue()));
		}
		this.rules = built;
	}
}
