/*
 * Reads the transaction id from the request map under a configurable key, "transactionId" by
 * default, and returns null when it is absent.
 */
package com.melvitix.pe.channel.stream;

import java.util.Map;

public class TransactionIdResolver implements IdentityResolver {

	private String idParameterName = "transactionId";
	
	public String getIdentity(Map request) {
		return (String) request.get(idParameterName);
	}

	public String getIdParameterName() {
		return idParameterName;
	}

	public void setIdParameterName(String string) {
		idParameterName = string;
	}

}
