/*
 * Combines the shared validator helpers with the value-returning validate contract.
 */
package com.melvitix.pe.validation;

public abstract class AbstractValidator extends BaseValidator implements
        ReturnValueValidator {

}
