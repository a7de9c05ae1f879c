/*
 * Sends an HttpClientRequest as an HTTP POST through Apache Commons HttpClient and returns the
 * status code and body wrapped in an HttpClientResponse. SSL settings live in JVM-wide system
 * properties rather than in the instance: the constructor sets JKS defaults, the setters overwrite
 * them, and submit sets the key store password from each request, so they apply to every
 * connection in the process. The accept and streamReadMode fields are per instance and affect
 * later submit calls. Execution failures become a CommunicationException, and the connection is
 * released afterwards in every case.
 */
package com.melvitix.pe.service.comm.http;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

public class HttpClientTransport implements Transport {
	private HttpClient httpclient;
	private String keyStore;
	private String keyStoreType;
	private String trustStore;
	private String trustStorePassword;
	private String type;
	private String accept;
	private boolean streamReadMode;
	
	public HttpClientTransport(){
		// This Accept header is sent with every POST until setAccept replaces it.
		accept = "text/xml; *.*";
		httpclient = new HttpClient();
		streamReadMode = false;
		
		System.setProperty("javax.net.ssl.keyStoreType","JKS");
		System.setProperty("javax.net.ssl.trustStoreType","JKS");
		System.setProperty("sun.ssl.keymanager.type ","SunX509");//sun.ssl.keymanager.type SunX509
		System.setProperty("sun.ssl.trustmanager.type ","SunX509");//sun.ssl.trustmanager.type 值为 : SunX509
	}
	
	public Object submit(Object data) throws CommunicationException {
		// The cast happens before the try, so a non-HttpClientRequest argument throws
		// ClassCastException rather than CommunicationException.
		HttpClientRequest request = (HttpClientRequest)data;
		System.setProperty("javax.net.ssl.keyStorePassword",request.getKeyPassword());
		byte[] postData = request.getData();
		PostMethod postMethod  = new PostMethod(request.getUrl());
		RequestEntity re = new ByteArrayRequestEntity(postData);
		postMethod.setRequestEntity(re);
	     //设置HTTP请求的头字段
	    postMethod.setRequestHeader("Content-type",request.getContentType());
        postMethod.setRequestHeader("Accept", accept);
		try {
			// Returns the HTTP status code; the response body is read only in the SC_OK branch.
			int result = httpclient.executeMethod(postMethod);
			byte[] response = null;
			// Only SC_OK reads the body; any other status, such as 404, yields a response holding
			// that code and a null body.
			switch(result) {
			case HttpStatus.SC_OK:
				// Stream mode copies the body in chunks of at most 8000 bytes; a 20000-byte body
				// might take reads of 8000, 8000 and 4000, then -1 ends the loop.
				if (streamReadMode) {
					InputStream in = postMethod.getResponseBodyAsStream();
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					byte[] buf = new byte[8000];
					// reads until the end of the stream
					while (true) {
						int ii = in.read(buf);
						if (ii > 0) {
							bout.write(buf, 0, ii);
							continue;
						}
						if (ii == -1)
							break;
					}
					response = bout.toByteArray();
				}
				else
					response = postMethod.getResponseBody();
				break;
			}
			return new HttpClientResponse(result,response);
		} catch (Exception e) {
			throw new CommunicationException("httpclient.executeMethod",e);
		} finally {
			// Runs after success or failure so the connection is handed back to the HttpClient.
			postMethod.releaseConnection();
		}
	}
	public void setKeyStore(String keyStore) {
		// Writes the process-wide property rather than the keyStore field, so it affects every SSL
		// connection in the JVM.
		System.setProperty("javax.net.ssl.keyStore",keyStore);
	}
	public void setKeyStoreType(String keyStoreType) {
		System.setProperty("javax.net.ssl.keyStoreType",keyStoreType);
	}
	public void setTrustStore(String trustStore) {
		System.setProperty("javax.net.ssl.trustStore",trustStore);
		// Also resets the trust store type to JKS, overriding any earlier value.
		System.setProperty("javax.net.ssl.trustStoreType","JKS");
	}
	public void setTrustStorePassword(String trustStorePassword) {
		System.setProperty("javax.net.ssl.trustStorePassword",trustStorePassword);
	}
	public void setType(String type) {
		// The same value goes to both the key manager and trust manager type properties.
		System.setProperty("sun.ssl.keymanager.type ",type);
		System.setProperty("sun.ssl.trustmanager.type ",type);
	}
	
	public void setAccept(String accept) {
		this.accept = accept;
	}
	public void setStreamReadMode(boolean streamReadMode) {
		// When true, submit reads the body from the response stream instead of calling
		// getResponseBody.
		this.streamReadMode = streamReadMode;
	}

}
