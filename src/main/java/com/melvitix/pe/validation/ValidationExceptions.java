package com.melvitix.pe.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a collection of ValidationException instances.
 */
public class ValidationExceptions extends ValidationException {

	private final List exceptions = new ArrayList(3);

	/**
	 * Containers are rejected, so the list stays flat.
	 */
	public void add(ValidationException e) {

		if (e instanceof ValidationExceptions) {
			throw new IllegalArgumentException(
					"ValidationExceptions could not include itself.");
		}

		exceptions.add(e);
	}

	/**
	 * Return all of the contained ValidationException instances.
	 * 
	 * Nested ValidationExceptions are rejected by add(ValidationException),
	 * hence this will always return a flat list of non-container
	 * ValidationException instances.
	 */
	public ValidationException[] getAll() {
		ValidationException[] es = new ValidationException[exceptions.size()];
		return (ValidationException[]) exceptions.toArray(es);
	}
}
