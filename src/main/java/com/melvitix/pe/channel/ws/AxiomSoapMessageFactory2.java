/*
 * Replaces the Spring-WS Axiom factory's charset choice with the configured charsetEncoding when
 * one is set; otherwise the superclass derives it from the content type.
 */
package com.melvitix.pe.channel.ws;

import org.springframework.ws.soap.axiom.AxiomSoapMessageFactory;

public class AxiomSoapMessageFactory2 extends AxiomSoapMessageFactory {
	private String charsetEncoding;
	public void setCharsetEncoding(String charsetEncoding) {
		this.charsetEncoding = charsetEncoding;
	}
	protected String getCharSetEncoding(String contentType) {
		if(this.charsetEncoding!=null)
			return charsetEncoding;
		return super.getCharSetEncoding(contentType);
	}
}
