/*
 * Holds one SoapVersion per thread in a ThreadLocal. getSoapVersion returns null on a thread that
 * has never set one, and a value stays until that thread overwrites it.
 */
package com.melvitix.pe.channel.ws;

import org.springframework.ws.soap.SoapVersion;

public class SoapVersionHolder {
	private static ThreadLocal<SoapVersion> version=new ThreadLocal<SoapVersion>();
	public static SoapVersion getSoapVersion(){
		return version.get();
	}
	public static void setSoapVersion(SoapVersion soapVersion){
		version.set(soapVersion);
	}

}
