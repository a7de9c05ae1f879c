package com.melvitix.pe.channel.http;

import com.melvitix.pe.core.ClientInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The client of an HTTP request: channel "http", the sub-channel (WEB, STREAM, WAP) as client
 * type, and the address that RemoteAddrFilter took from a proxy header, else the peer address.
 */
public class HttpClientInfo implements ClientInfo {

	public static final String CHANNEL_ID = "http";

	public static final String REMOTE_ADDR_ATTRIBUTE = "com.melvitix.pe.http.remote_addr";

	private String remoteAddr;

	private String remoteHost;

	private Locale locale;

	private String characterEncoding;

	private String protocol;

	private String languages;

	private String subChannelId = "WEB";

	private Map attributes = new HashMap();

	public HttpClientInfo(HttpServletRequest request) {
		String forwarded = (String) request.getAttribute(REMOTE_ADDR_ATTRIBUTE);
		this.remoteAddr = forwarded != null ? forwarded : request.getRemoteAddr();
		this.remoteHost = forwarded != null ? forwarded : request.getRemoteHost();
		this.locale = request.getLocale();
		this.characterEncoding = request.getCharacterEncoding();
		this.protocol = request.getProtocol();
		this.languages = request.getHeader("Accept-Language");
		attributes.put("User-Agent", request.getHeader("User-Agent"));
	}

	public HttpClientInfo(HttpServletRequest request, HttpServletResponse response) {
		this(request);
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getLanguages() {
		return languages;
	}

	public String getClientType() {
		return subChannelId;
	}

	public Map getAttributes() {
		return attributes;
	}

	public String getChannelId() {
		return CHANNEL_ID;
	}

	public void setSubChannelId(String subChannelId) {
		this.subChannelId = subChannelId;
	}

	public String toString() {
		return new StringBuffer(CHANNEL_ID).append('/').append(subChannelId).append('[')
				.append(remoteAddr).append(']').toString();
	}
}
