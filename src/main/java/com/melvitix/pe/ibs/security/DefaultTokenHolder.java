/*
 * Keeps two separate string-keyed maps, one for tokens and one for transaction key info. Each
 * setter treats a null value as removal, so a getter returns null both for a key never set and for
 * one that was cleared.
 */
package com.melvitix.pe.ibs.security;

import com.melvitix.pe.core.TokenHolder;

import java.util.HashMap;
import java.util.Map;

public class DefaultTokenHolder implements TokenHolder {
	private Map tokenMap = new HashMap(5);
	private Map trsKeyInfoMap = new HashMap(5);

	public void setToken(String tokenKey, Object token) {
		if(token == null) {
			tokenMap.remove(tokenKey);
		}
		else {
			tokenMap.put(tokenKey, token);
		}
	}

	public Object getToken(String tokenKey) {
		return tokenMap.get(tokenKey);
	}

	public Object getTrsKeyInfo(String tokenKey) {
		return trsKeyInfoMap.get(tokenKey);
	}

	public void setTrsKeyInfo(String tokenKey, Object trsKeyInfo) {
		if (trsKeyInfo == null) {
			trsKeyInfoMap.remove(tokenKey);
		}
		else {
			trsKeyInfoMap.put(tokenKey, trsKeyInfo);
		}
	}

}
