/*
 * Posts a byte body to a URL with commons-httpclient and wraps the status and body in an
 * HttpClientResponse. SSL settings are written as JVM-wide system properties, so every instance in
 * the JVM shares them, and each submit overwrites the key-store password. The single HttpClient is
 * reused across calls.
 */
package com.melvitix.pe.service.comm.http;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

public class HttpClientTransport implements Transport {

	private HttpClient client = new HttpClient();

	private String keyStore;

	private String trustStore;

	private String keyStoreType;

	private String trustStoreType;

	private String type;

	/**
	 * Default Accept header value, sent with every request unless setAccept replaces it.
	 */
	private String accept = "text/xml; *.*";

	/**
	 * When true, a 200 body is copied from the response stream in 8000-byte chunks instead of read
	 * through getResponseBody.
	 */
	private boolean streamReadMode = false;

	public HttpClientTransport() {
		System.setProperty("javax.net.ssl.keyStoreType","JKS");
		System.setProperty("javax.net.ssl.trustStoreType", "JKS");
		System.setProperty("sun.ssl.keymanager.type ", "SunX509");
		System.setProperty("sun.ssl.trustmanager.type ", "SunX509");
	}

	public Object submit(Object o) throws CommunicationException {
		HttpClientRequest request = (HttpClientRequest)o;
		System.setProperty("javax.net.ssl.keyStorePassword", request.getKeyPassword());

		byte[] data = request.getData();
		PostMethod httpMethod = new PostMethod(request.getUrl());
		ByteArrayRequestEntity entity = new ByteArrayRequestEntity(data);
		httpMethod.setRequestEntity(entity);
		httpMethod.setRequestHeader("Content-type", request.getContentType());
		httpMethod.setRequestHeader("Accept", accept);

		int status = 500;
		byte[] content = null;
		try {
			// The initial 500 is never returned: if executeMethod throws, the exception is
			// rethrown below.
			status = client.executeMethod(httpMethod);
			
			switch (status) {
			// Only a 200 reply reads the body; any other status comes back with null content
			// rather than as an exception.
			case 200:
				if (streamReadMode) {
					InputStream in = httpMethod.getResponseBodyAsStream();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] temp = new byte[8000];
					while (true) {
						int i = in.read(temp);
						// A read of 0 bytes loops again; only -1, the end of the stream, ends the
						// copy.
						if (i > 0) {
							buffer.write(temp, 0, i);
						} else if (i == -1) {
							break;
						}
					}
					content = buffer.toByteArray();
				} else {
					content = httpMethod.getResponseBody();
				}
				break;

			default:
				break;
			}

		} catch (Exception e) {
			throw new CommunicationException("httpclient.executeMethod", e);
		} finally {
			// Runs once the body has been copied into memory, or after a failure.
			httpMethod.releaseConnection();
		}
		return new HttpClientResponse(status, content);
	}

	public void setKeyStore(String keyStore) {
		System.setProperty("javax.net.ssl.keyStore", keyStore);
	}

	public void setKeyStoreType(String keyStoreType) {
		System.setProperty("javax.net.ssl.keyStoreType", keyStoreType);
	}

	public void setTrustStore(String trustStore) {
		System.setProperty("javax.net.ssl.trustStore", trustStore);
		// Setting a trust store also resets its type to JKS.
		System.setProperty("javax.net.ssl.trustStoreType", "JKS");
	}

	public void setTrustStorePassword(String trustStorePassword) {
		System
				.setProperty("javax.net.ssl.trustStorePassword",
						trustStorePassword);
	}

	public void setType(String type) {
		// One value sets both the key manager and the trust manager type.
		System.setProperty("sun.ssl.keymanager.type ", type);
		System.setProperty("sun.ssl.trustmanager.type ", type);
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public void setStreamReadMode(boolean streamReadMode) {
		this.streamReadMode = streamReadMode;
	}

}
