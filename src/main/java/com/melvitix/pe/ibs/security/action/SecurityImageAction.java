/*
 * Builds a security image for a pending transaction. It finds the TokenHolder (the user itself, or
 * else the session attribute) and reads the payee account number, account name and amount stored
 * earlier under "Security_Token". The generator returns an image plus a validation code. The code
 * is kept as the expected token and the image goes into context data. A missing holder, key-info
 * map or field throws PeException before any image is made.
 */
package com.melvitix.pe.ibs.security.action;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.Executable;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.TokenHolder;
import com.melvitix.pe.ibs.security.SecurityConstants;
import com.melvitix.pe.ibs.security.image.ISecurityImageGenerator;
import com.melvitix.pe.ibs.security.image.SecurityImageGeneratorX;

import java.util.Map;

public class SecurityImageAction implements Action, Executable {
	private ISecurityImageGenerator securityImageGenerator = new SecurityImageGeneratorX();
	public static final String IMAGE_CONTENT_FIELD = "Content";
	private String imageContentField = IMAGE_CONTENT_FIELD;

	/**
	 * Hook for subclasses to pass extra name/value pairs to the generator; this base version
	 * passes null.
	 */
	protected ISecurityImageGenerator.NameValue[] createNameValues(Context context) {
		return null;
	}

	public void execute(Context context) throws PeException {
		TokenHolder holder = null;
		if (context.getUser() instanceof TokenHolder ) {
			holder = (TokenHolder)context.getUser();
		}
		else {
			holder = (TokenHolder)context.getSessionAttribute(SecurityConstants.SECURITY_INFO_SESSION_KEY);
		}

		if (holder == null) {
			throw new PeException("TokenHolder_not_exists");
		}

		Map trsKeyInfo = (Map) holder.getTrsKeyInfo ("Security_Token");
		if (trsKeyInfo == null) {
			throw new PeException("security_info_empty");
		}
		String accountNo = (String) trsKeyInfo.get (SecurityConstants.PAYEE_ACCOUNT_NO);
		if (accountNo == null) {
			throw new PeException("security_info_accountno_empty");
		}
		String accountName = (String) trsKeyInfo.get(SecurityConstants.PAYEE_ACCOUNT_NAME);
		if (accountName == null) {
			throw new PeException("security_info_accountname_empty");
		}
		// The amount can be of any type, so String.valueOf turns it into text. The null check
		// comes first, so a missing amount is never rendered as the text "null".
		String amount = trsKeyInfo.get (SecurityConstants.TRS_AMOUNT) == null ? null : String.valueOf(trsKeyInfo.get (SecurityConstants.TRS_AMOUNT));
		if (amount == null) {
			throw new PeException("security_info_amount_empty");
		}

		ISecurityImageGenerator.SecurityInfo si =
			securityImageGenerator.create(accountNo, accountName, amount, createNameValues(context));
		// The validation code is stored under the same "Security_Token" key that the token
		// commands later compare with the submitted field.
		holder.setToken("Security_Token",
				si.getValidationCode());
		context.setData(imageContentField, si.getImage());
	}

	public void setSecurityImageGenerator(ISecurityImageGenerator
			securityImageGenerator) {
		this.securityImageGenerator = securityImageGenerator;
	}

	public void setImageContentField(String imageContentField) {
		this.imageContentField = imageContentField;
	}
}
