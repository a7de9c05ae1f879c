/*
 * Checks a submitted image token against the one held for the user before a transaction runs.
 * execute finds the TokenHolder and asks isValidated whether this transaction needs the check: a
 * configured list, a "Y" setting, or a rule from the rule pool. A required check then needs a
 * stored token, matching key info when enabled, and equality with the submitted field. Success, a
 * missing token and a key-info failure all clear the token, the key info and the session holder,
 * while a plain mismatch clears only the token. execute returns false on every path that does not
 * throw.
 */
package com.melvitix.pe.ibs.security.command;

import com.melvitix.pe.chain.Command;
import com.melvitix.pe.channel.http.LocalServletContext;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.TokenHolder;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.core.User;
import com.melvitix.pe.ibs.security.SecurityConstants;
import com.melvitix.rule.CachedRulePool;
import com.melvitix.rule.ibs.IbsRule;
import com.melvitix.rule.ibs.IbsRuleNode;
import com.melvitix.rule.ibs.IbsRulePath;
import com.melvitix.rule.ibs.IbsRuleType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SecurityImageTokenCommand implements Command {

	private String securityTokenField = SecurityConstants.PIC_SECURITY_TOKEN_FIELD;
	private String payeeAcNoField = SecurityConstants.PAYEE_ACCOUNT_NO;
	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000. The setter takes seconds.
	 */
	private long minValidateTimePeriod = 5 * 60 * 1000;
	private boolean validateTime = true;
	private boolean validateTrsInfo = true;
    private List<String> securityTrs;
	private CachedRulePool cachedRulePool;
	public boolean execute(Context context, Map setting) throws PeException {
		User user = context.getUser();
		TokenHolder holder = null;
		if (user instanceof TokenHolder) {
			holder = (TokenHolder)user;
		}
		else {
			holder = (TokenHolder)context.getSessionAttribute(SecurityConstants.SECURITY_INFO_SESSION_KEY);
		}

		if(holder != null) {
			Object token = holder.getToken("Security_Token");
			if (isValidated(context)) {
				if (token == null) {
					cleanup(context, holder);
					throw new PeException("invalid_trs");
				}

				if (validateTrsInfo) {
					if (! checkTrsKeyInfo(context, holder)) {
						cleanup(context, holder);
						throw new PeException("invalid_trs");
					}
				}

				// On a mismatch only the token is removed, so any retry hits the token == null
				// branch until a new image stores a fresh code.
				if (token.equals(context.getData(securityTokenField))) {
					cleanup(context, holder);
				}
				else {
					holder.setToken("Security_Token", null);
					throw new PeException("invalid_trs");
				}
			}
			else {
				// Transactions that need no check still drop any leftover token, key info and
				// session holder.
				cleanup(context, holder);
			}
		}
		else if (isValidated(context)) {
			throw new PeException("invalid_trs");
		}
		return false;
	}

private void cleanup(Context context, TokenHolder holder) {
	holder.setToken("Security_Token", null);
	holder.setTrsKeyInfo("Security_Token", null);
	// Only a servlet context gives access to a session. The session attribute is cleared even when
	// the holder came from the user.
	if (context instanceof LocalServletContext) {
		((LocalServletContext)context).
				getRequest().getSession().
				setAttribute(SecurityConstants.SECURITY_INFO_SESSION_KEY, null);
	}
}

	protected boolean checkTrsKeyInfo(Context context, TokenHolder holder)
			throws PeException {
			Map info = (Map) holder.getTrsKeyInfo ("Security_Token");
			if (info == null) {
				return false;
			}
			String acNo = (String) context.getData(payeeAcNoField);
			// If the configured field is empty, the account number is taken through the TrsKeyInfo
			// setting. For "TrsName=xfer,PayeeAcNo=toAcct" the value of data field toAcct is used,
			// and with several PayeeAcNo pairs the last non-null value wins.
			if (acNo == null) {
			TransactionConfig trsConfig = context.getTransactionConfig();
			Map setting = trsConfig.getSetting();
			if (setting != null) {
				String str = (String)setting.get (SecurityConstants.TRS_KEYINFO_SETTING_KEY);
				if (str != null) {
					String[] array = str.split("\\,"); //$NON-NLS-1$
					for (int i = 0; i < array.length; i++) {
						String[] nv = array[i].split("="); //$NON-NLS-1$
						if (nv.length > 1 && nv[0].equals(SecurityConstants.PAYEE_ACCOUNT_NO)) {
							String acNo2 = (String) context.getData(nv[1]);
							if (acNo2 != null) {
								acNo = acNo2;
							}
						}
					}
				}
			}
		}
	    String trsName = context.getTransactionId();
		// The account number, the transaction id and the age must all match the stored key info.
		// With the default 300000 ms, key info stamped 400000 ms ago fails, while 200000 ms
		// passes.
		return acNo != null &&
				acNo.equals(info.get(SecurityConstants.PAYEE_ACCOUNT_NO)) &&
				trsName.equals(info.get(SecurityConstants.TRS_NAME)) &&
				(!validateTime || (System.currentTimeMillis() - (Long)info.get(SecurityConstants.TRS_TIME) <= minValidateTimePeriod));
	}
	/**
	 * Returns true at the first of three sources that asks for the check: the securityTrs list, a
	 * "Y" under the PicSecurityToken setting, or a pool rule at "Common.PicSecurityToken." plus
	 * the transaction id whose definition is "Y" in any letter case.
	 */
	protected boolean isValidated(Context context) {

	    if(securityTrs !=null&&securityTrs.contains(context.getTransactionId())) {
	    	return true;
	    }
		TransactionConfig config =context.getTransactionConfig();
		Map map = config.getSetting();
		if (map != null) {
			Object obj = map.get(SecurityConstants.SECURITY_TRS_SETTING_KEY);
			if("Y".equals(obj)) {
				return true;
			}
		}
		// The rule lookup is skipped when no pool has been injected, and then only the list and
		// the setting decide.
		if(cachedRulePool!=null) {
			IbsRule transAcPicYZMRule=(IbsRule)cachedRulePool.getRule(IbsRuleNode.BankNode1, new IbsRulePath(
					IbsRuleType.TrsDef, SecurityConstants.SECURITY_IMAGE_RULE_KEY+context.getTransactionId()));
			if(transAcPicYZMRule!=null && "Y".equalsIgnoreCase(transAcPicYZMRule.getRuleDef())) {
				return true;
			}
		}

		return false;
	}

	public void setSecurityTokenField(String securityTokenField) {
		this.securityTokenField = securityTokenField;
	}

	public void setPayeeAcNoField(String payeeAcNoField) {
		this.payeeAcNoField = payeeAcNoField;
	}

	/**
	 * The argument is in seconds: 120 becomes 120000 ms.
	 */
	public void setMinValidateTimePeriod(long minValidateTimePeriod) {
		this.minValidateTimePeriod = minValidateTimePeriod * 1000;
	}

	public void setValidateTime(boolean validateTime) {
		this.validateTime = validateTime;
	}

	/**
	 * Splits on commas without trimming, so "a, b" yields " b", which does not match the
	 * transaction id "b".
	 */
	public void setSecurityTrs(String securityTrs) {
		String[] strArray = securityTrs.split(","); //$NON-NLS-1$
	    this.securityTrs=Arrays.asList(strArray);
	}

	public void setCachedRulePool(CachedRulePool cachedRulePool) {
		this.cachedRulePool = cachedRulePool;
	}
	public void setValidateTrsInfo(boolean validateTrsInfo) {
		this.validateTrsInfo = validateTrsInfo;
	}
}
