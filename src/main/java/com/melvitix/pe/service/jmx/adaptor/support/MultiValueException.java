/*
 * Checked exception with only the default constructor and no fields.
 */
package com.melvitix.pe.service.jmx.adaptor.support;

public class MultiValueException extends Exception {

}
