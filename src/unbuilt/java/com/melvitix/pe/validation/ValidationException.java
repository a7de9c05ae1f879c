/*
 * Checked validation failure that forwards a message key, optional '{n}' binding values and an
 * optional cause to PeException, and is marked as a ValidationMessage.
 */
package com.melvitix.pe.validation;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.ValidationMessage;

public class ValidationException extends PeException implements ValidationMessage {
	public ValidationException()
	    {
	        super();
	    }

	    public ValidationException(String defaultMessage) {
	        super(defaultMessage);
	    }

	    public ValidationException(String defaultMessage, Object[] bindingValues) {
	        super(defaultMessage, bindingValues);
	    }

	    public ValidationException(String defaultMessage, Throwable cause) {
	        super(defaultMessage, cause);
	    }

	    public ValidationException(String defaultMessage, Throwable cause, Object[] bindingValues)
	    {
	        super(defaultMessage, cause, bindingValues);
	    }

	    public ValidationException(Throwable cause)
	    {
	        super(cause);
	    }
}
