/*
 * Gives whole-context rules the shared setting and error-message support.
 */
package com.melvitix.pe.validation;

public abstract class AbstractRule extends ValidationSupport implements Rule {

}
