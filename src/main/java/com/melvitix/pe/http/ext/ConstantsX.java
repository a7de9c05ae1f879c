/*
 * Holds the request attribute name under which a transaction config is stored.
 */
package com.melvitix.pe.http.ext;

public class ConstantsX {
    public static final String TC_ATTRIBUTE_NAME = ConstantsX.class.getName()
	    + "_TransactionConfig";
}
