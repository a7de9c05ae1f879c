/*
 * Collects several validation failures in add order; add rejects another collection so nesting
 * stays one level, and getAll returns them as an array.
 */
package com.melvitix.pe.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationExceptions extends ValidationException {
	List exceptions = new ArrayList(3);

	public void add(ValidationException e) {
		if (e instanceof ValidationExceptions) {
			throw new IllegalArgumentException(
					"ValidationExceptions could not include itself.");
		}
		exceptions.add(e);
	}

	public ValidationException[] getAll() {
		ValidationException[] all = new ValidationException[exceptions.size()];
		return (ValidationException[]) exceptions.toArray(all);
	}
}
