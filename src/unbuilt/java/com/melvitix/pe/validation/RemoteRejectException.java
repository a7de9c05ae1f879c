/*
 * Uses the error code as message key, binding error text then service name.
 */
package com.melvitix.pe.validation;

public class RemoteRejectException extends ValidationException {

	public RemoteRejectException(String errCode, String errMsg,
	        String serviceName) {
		super(errCode, new Object[] { errMsg, serviceName });
	}
}
