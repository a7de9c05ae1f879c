/*
 * Rejects the property named clientCertificate in check; every other name passes.
 */
package com.melvitix.pe.transform.stream.extern;

public class SimpleExUser extends SimpleExBean {
	protected boolean check(String prop) {
		if(prop.equals("clientCertificate"))return false ;
		return true;
	}
}
