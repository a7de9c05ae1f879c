package com.melvitix.rule.ibs;

/**
 * The kind of a rule; TrsDef holds per-transaction definitions.
 */
public enum IbsRuleType {
	TrsDef
}
