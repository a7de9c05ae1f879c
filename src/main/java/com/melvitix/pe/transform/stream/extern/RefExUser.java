/*
 * Bean codec that drops the clientCertificate property and keeps all others.
 */
package com.melvitix.pe.transform.stream.extern;

public class RefExUser extends RefExBean {
	protected boolean check(String prop) {
		if(prop.equals("clientCertificate"))return false ;
		return true;
	}
}
