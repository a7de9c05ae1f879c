package com.melvitix.rule.ibs;

/**
 * A rule of the bank: its definition text, e.g. "Y" for a switch that is on.
 */
public class IbsRule {
	private final String ruleDef;

	public IbsRule(String ruleDef) {
		this.ruleDef = ruleDef;
	}

	public String getRuleDef() {
		return ruleDef;
	}
}
