/*
 * Checked exception for this package, built with or without a message.
 */
package com.melvitix.pe.transform.sop;

public class SOPException extends Exception{
	public SOPException(){
	}

	public SOPException(String s){
		super(s);
	}
}
