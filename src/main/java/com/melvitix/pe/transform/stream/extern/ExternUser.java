/*
 * check rejects only the clientCertificate property and accepts every other name.
 */
package com.melvitix.pe.transform.stream.extern;

public class ExternUser extends ExternBean{
	@Override
	protected boolean check(String prop) {
		if(prop.equals("clientCertificate")) return false;
		return true;
	}
}
