/*
 * Carries one POST request: target URL, Content-type value, raw body bytes, and the key store
 * password that HttpClientTransport.submit writes to a JVM system property before sending; no
 * setters exist.
 */
package com.melvitix.pe.service.comm.http;

public class HttpClientRequest {
	private String keyPassword;
	private String url;
	private String contentType;
	private byte[] data;

	public HttpClientRequest(String keyPassword, String url, String contentType, byte[] data) {
		this.keyPassword = keyPassword;
		this.url = url;
		this.contentType = contentType;
		this.data = data;
	}
	public byte[] getData() {
		return data;
	}



	public String getKeyPassword() {
		return keyPassword;
	}
	public String getUrl() {
		return url;
	}
	public String getContentType() {
		return contentType;
	}


}
