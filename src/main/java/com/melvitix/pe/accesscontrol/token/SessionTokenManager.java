package com.melvitix.pe.accesscontrol.token;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.SessionUpdatableContext;

/**
 * TokenManager that keeps the issued tokens in a TokenList in the session, as the TokenTag does.
 * A new token id is also put into the context data under tokenName, the field in which the next
 * request sends it back.
 */
public class SessionTokenManager implements TokenManager {

	private String tokenName = "_tokenName";

	private String tokenListName = "_DCTOKENLIST";

	private int maxEntryNumber = 3;

	/** Seconds a token stays valid. */
	private int delayTime = 15;

	private int tokenLength = 8;

	private boolean numeric = false;

	public Token createToken(Context context) {
		TokenList tokenList = (TokenList) context.getSessionAttribute(tokenListName);
		if (tokenList == null) {
			tokenList = new TokenList(maxEntryNumber, delayTime, tokenLength, numeric);
			((SessionUpdatableContext) context).setSessionAttribute(tokenListName, tokenList);
		}
		Token token = new TokenImpl(tokenList.getNextTokenId(), System.currentTimeMillis());
		tokenList.add(token);
		context.setData(tokenName, token.getUniqueId());
		return token;
	}

	public int verifyToken(Context context) {
		TokenList tokenList = (TokenList) context.getSessionAttribute(tokenListName);
		String uniqueId = context.getString(tokenName);
		if (tokenList == null || uniqueId == null) {
			return 0;
		}
		try {
			return tokenList.get(uniqueId) == null ? 0 : 1;
		} catch (PeRuntimeException e) {
			// TokenList raises token_timeout for a known but expired token
			return -1;
		}
	}

	public void setTokenName(String tokenName) {
		this.tokenName = tokenName;
	}

	public void setTokenListName(String tokenListName) {
		this.tokenListName = tokenListName;
	}

	public void setMaxEntryNumber(int maxEntryNumber) {
		this.maxEntryNumber = maxEntryNumber;
	}

	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}

	public void setTokenLength(int tokenLength) {
		this.tokenLength = tokenLength;
	}

	public void setNumeric(boolean numeric) {
		this.numeric = numeric;
	}
}
