/*
 * Client info for WAP requests. Each constructor delegates to HttpClientInfo and then sets the
 * sub-channel to "WAP". The stylesheet, user-agent profile and vendor-info map start null until
 * their setters are called.
 */
package com.melvitix.pe.channel.http;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpWapClientInfo extends HttpClientInfo implements WAPClientInfo {
	private WCSS cSSId;
	private UAProfile uAProfile;
	private Map extraVendorInfo;
	
	/**
	 * Construction.
	 * @param request
	 */
	public HttpWapClientInfo(HttpServletRequest request) {
		super(request);
		setSubChannelId("WAP");
	}
	
	public HttpWapClientInfo(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
		setSubChannelId("WAP");
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.channel.http.WAPClientInfo#getUAProfile()
	 */
	public UAProfile getUAProfile() {
		return uAProfile;
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.channel.http.WAPClientInfo#getWCSS()
	 */
	public WCSS getWCSS() {
		return cSSId;
	}
	
	
	public void setWCSS(WCSS cSSId) {
		this.cSSId = cSSId;
	}

	public void setUAProfile(UAProfile uAProfile) {
		this.uAProfile = uAProfile;
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.channel.http.WAPClientInfo#getExtraVendorInfo()
	 */
	public Map getExtraVendorInfo() {
		return this.extraVendorInfo;
	}

	/**
	 * The map reference is stored as given, and getExtraVendorInfo returns that same reference.
	 */
	public void setExtraVendorInfo(Map extraVendorInfo) {
		this.extraVendorInfo = extraVendorInfo;
	}

}
