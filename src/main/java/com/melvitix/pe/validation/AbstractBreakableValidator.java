/*
 * Combines the shared validator helpers with the boolean pass-or-stop validate contract.
 */
package com.melvitix.pe.validation;

public abstract class AbstractBreakableValidator extends BaseValidator
		implements BreakableValidator {
}
