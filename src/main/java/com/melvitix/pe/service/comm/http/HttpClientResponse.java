/*
 * Pairs an HTTP status with the body bytes; HttpClientTransport leaves the body null unless the
 * status is 200.
 */
package com.melvitix.pe.service.comm.http;

public class HttpClientResponse {
	
	private int status;
	
	private byte[] data;
	
	public HttpClientResponse(int status,byte[] data){
		this.status=status;
		this.data=data;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public int getStatus() {
		return status;
	}
	

}
