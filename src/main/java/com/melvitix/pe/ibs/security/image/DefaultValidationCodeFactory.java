/*
 * Builds a validation code from an account number. normalize pads short numbers with random
 * digits, createValidationCodeIndex marks distinct random positions with 1, and
 * createValidationCode reads the marked characters left to right. The last two calls must receive
 * the same string.
 */
package com.melvitix.pe.ibs.security.image;

import java.security.SecureRandom;

public class DefaultValidationCodeFactory implements ValidationCodeFactory {

	private SecureRandom secureRandom = new SecureRandom();
	@Override
	public String normalize(String accountNo,int length) {
		if (accountNo.length() < length) {
			accountNo = accountNo + createNRandom(length - accountNo.length());
		}
		return accountNo;
	}

	@Override
	public int[] createValidationCodeIndex(String accountNo,int length) {
		int[] codeIndex = new int[accountNo.length()];
		int len = Math.min(length, accountNo.length());
		// Draws until len distinct positions are marked. A position that is already marked is
		// drawn again without counting.
		for(int i=0;i<len;) {
			int m = secureRandom.nextInt(accountNo.length());
			if (codeIndex[m] != 0)
				continue;
			i++;
			codeIndex[m] = 1;
		}
		return codeIndex;
	}

	@Override
	public String createValidationCode(String accountNo,int[] indices) {
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<accountNo.length();i++) {
			if (indices[i] == 1)
				buf.append(accountNo.charAt(i));
		}
		return buf.toString();
	}

	private String createNRandom(int n) {
		StringBuilder newRandom = new StringBuilder(10);
		for (int i = 0; i < n; i++) {
			newRandom.append(secureRandom.nextInt(10));
		}
		return newRandom.toString();
	}
}
