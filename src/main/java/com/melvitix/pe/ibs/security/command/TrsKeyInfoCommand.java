/*
 * Records the key facts of a transaction (time, transaction name, payee account number and name,
 * amount) under "Security_Token" in a TokenHolder, for the image action and the token commands to
 * read later. The holder is the user when the user is one. Otherwise, with useSession on and a
 * servlet context, a fresh DefaultTokenHolder is placed in the session. Without a holder nothing
 * is stored, and execute returns false.
 */
package com.melvitix.pe.ibs.security.command;

import com.melvitix.pe.chain.Command;
import com.melvitix.pe.channel.http.LocalServletContext;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.TokenHolder;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.ibs.security.DefaultTokenHolder;
import com.melvitix.pe.ibs.security.SecurityConstants;

import java.util.HashMap;
import java.util.Map;

public class TrsKeyInfoCommand implements Command {
	private String payeeAcNoField = SecurityConstants.PAYEE_ACCOUNT_NO;
	private String payeeAcNameField = SecurityConstants.PAYEE_ACCOUNT_NAME;
	private String trsAmountField = SecurityConstants.TRS_AMOUNT;
	private boolean useSession = false;
	public boolean execute(Context context, Map setting) throws PeException {
		TokenHolder holder = null;

		if (context.getUser() instanceof TokenHolder) {
			holder = (TokenHolder)context.getUser();
		}
		else if(useSession) {
			if (! (context instanceof LocalServletContext)) {
				return false;
			}
			holder = new DefaultTokenHolder();
			((LocalServletContext)context).setSessionAttribute(SecurityConstants.SECURITY_INFO_SESSION_KEY, holder );
		}

		if (holder != null) {
			Map trsKeyInfo = new HashMap();
			// The time is stored as a long millisecond value, which the token commands subtract
			// from the current time.
			trsKeyInfo.put(SecurityConstants.TRS_TIME, context.getTimestamp().getTime());
			TransactionConfig trsConfig = context.getTransactionConfig();
			Map trsSetting = trsConfig.getSetting();
			if (trsSetting != null) {
				String str = (String)trsSetting.get (SecurityConstants.TRS_KEYINFO_SETTING_KEY);
				if (str != null) {
					String[] array = str.split("\\,"); //$NON-NLS-1$
					for (int i = 0; i < array.length; i++) {
						// For "TrsName=xfer,PayeeAcNo=toAcct", TrsName is stored as the literal
						// "xfer", while every other name takes the data field value, here the
						// value of toAcct. Entries without a value after "=" are skipped.
						String[] nv = array[i].split("="); //$NON-NLS-1$
						if (nv.length > 1) {
							if(nv[0].equals(SecurityConstants.TRS_NAME)){
								trsKeyInfo.put(nv[0], nv[1]);
							}else{
								trsKeyInfo.put(nv[0], context.getData(nv[1]));
							}
						}
					}
				}
			}
			// Configured mappings win; the default field names fill only entries that are still
			// null.
			if (trsKeyInfo.get (SecurityConstants.PAYEE_ACCOUNT_NO) == null) {
				trsKeyInfo.put (SecurityConstants.PAYEE_ACCOUNT_NO, context.getData(payeeAcNoField));
			}
			if (trsKeyInfo.get (SecurityConstants.PAYEE_ACCOUNT_NAME) == null) {
				trsKeyInfo.put (SecurityConstants.PAYEE_ACCOUNT_NAME, context.getData(payeeAcNameField));
			}
			if (trsKeyInfo.get (SecurityConstants.TRS_AMOUNT) == null) {
				trsKeyInfo.put (SecurityConstants.TRS_AMOUNT, context.getData(trsAmountField));
			}


			holder.setTrsKeyInfo ("Security_Token", trsKeyInfo);
		}
		return false;
	}


	public void setPayeeAcNoField(String payeeAcNoField) {
		this.payeeAcNoField = payeeAcNoField;
	}

	public void setPayeeAcNameField(String payeeAcNameField) {
		this.payeeAcNameField = payeeAcNameField;
	}

	public void setTrsAmountField(String trsAmountField) {
		this.trsAmountField = trsAmountField;
	}

	public void setUseSession(boolean useSession) {
		this.useSession = useSession;
	}
}
