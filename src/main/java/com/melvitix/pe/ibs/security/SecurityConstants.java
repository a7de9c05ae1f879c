/*
 * Shared names for the session attribute, the key-info map entries, the context data fields and
 * the transaction settings used by the security image action and the token commands.
 */
package com.melvitix.pe.ibs.security;

public interface SecurityConstants {
	String SECURITY_INFO_SESSION_KEY = "_Security_Info";

	String PAYEE_ACCOUNT_NO = "PayeeAcNo";
	String PAYEE_ACCOUNT_NAME = "PayeeAcName";
	String TRS_AMOUNT = "TrsAmount";
	String TRS_NAME = "TrsName";
	String TRS_TIME = "TrsTime";

	String PIC_SECURITY_TOKEN_FIELD = "PicSecurityToken";
	String SECURITY_IMAGE_RULE_KEY = "Common.PicSecurityToken.";

	String TRS_KEYINFO_SETTING_KEY = "TrsKeyInfo";

	/**
	 * This is the same string as PIC_SECURITY_TOKEN_FIELD. Here it is read as a transaction
	 * setting key, and its value "Y" turns token checking on.
	 */
	public static final String SECURITY_TRS_SETTING_KEY = "PicSecurityToken";
}
