package com.melvitix.rule.ibs;

/**
 * Where a rule stands under its node: its type and its key, e.g. TrsDef and
 * "Common.PicSecurityToken.imageTransfer".
 */
public class IbsRulePath {
	private final IbsRuleType type;
	private final String key;

	public IbsRulePath(IbsRuleType type, String key) {
		this.type = type;
		this.key = key;
	}

	/** "type/key", e.g. "TrsDef/Common.PicSecurityToken.imageTransfer" */
	public String toString() {
		return type + "/" + key;
	}
}
