/*
 * Runtime exception that carries several validation messages at once under the fixed key
 * Multi_Validation_Error; getMessage reports the string form of the list, or "null" when no list
 * was given.
 */
package com.melvitix.pe.validation;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.ValidationMessage;

import java.util.List;

public class MultiValidationRuntimeException extends PeRuntimeException implements ValidationMessage {
	
	private static final long serialVersionUID = 172877740220348231L;
	
	private final List<ValidationMessage> exceptionList;

	public MultiValidationRuntimeException(List<ValidationMessage> exceptionList) {
		super("Multi_Validation_Error");
		this.exceptionList = exceptionList;
	}
	
	public List<ValidationMessage> getExceptionList(){
		return this.exceptionList;
	}
	
	public String getMessage(){
		return exceptionList == null ? "null" : String.valueOf(exceptionList);
	}
}
