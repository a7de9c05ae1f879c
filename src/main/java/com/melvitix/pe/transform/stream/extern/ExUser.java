/*
 * Bean encoder whose check rejects only the clientCertificate property.
 */
package com.melvitix.pe.transform.stream.extern;

public class ExUser extends ExBean{
	protected boolean check(String propertyName){
		if(propertyName.equals("clientCertificate")){
			return false;
		}else{
			return true;
		}
	}
}
