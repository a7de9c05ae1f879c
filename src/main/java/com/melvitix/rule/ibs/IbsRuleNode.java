package com.melvitix.rule.ibs;

/**
 * The node (bank) a rule is defined for.
 */
public enum IbsRuleNode {
	BankNode1
}
