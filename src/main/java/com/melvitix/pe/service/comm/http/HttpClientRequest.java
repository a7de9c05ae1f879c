/*
 * Holds one POST for HttpClientTransport.submit: the key-store password it installs, the target
 * URL, the Content-type header value and the body bytes.
 */
package com.melvitix.pe.service.comm.http;

/**
 * @see <code>HttpClientTransport.submit</code>
 */
public class HttpClientRequest {

	private String keyPassword;

	private String url;

	private String contentType;

	private byte[] data;

	public HttpClientRequest(String keyPassword,String url, String contentType,byte[] data) {

		this.keyPassword=keyPassword;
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
