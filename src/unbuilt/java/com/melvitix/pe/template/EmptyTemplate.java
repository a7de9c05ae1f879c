/*
 * Template whose execute returns at once without touching the context.
 */
package com.melvitix.pe.template;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public class EmptyTemplate extends AbstractTemplate {

	public void execute(Context context) throws PeException {
		// do nothing
	}

}
