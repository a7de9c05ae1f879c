/*
 * Presents the remote caller of a Dubbo call to the core as a ClientInfo, built from just a host
 * and a port.
 */
package com.melvitix.pe.dubbo.adapter;

import com.melvitix.pe.core.ClientInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DubboClientInfo implements ClientInfo{
	private String remoteHost;
	private int port;
	/**
	 * Mutable map handed out directly by getAttributes, so changes callers make to it persist on
	 * this object.
	 */
	private Map attributes = new HashMap();
	
	public DubboClientInfo(String remoteHost, int port) {
		super();
		this.port = port;
		this.remoteHost = remoteHost;
	}
	/**
	 * Joins host and port, so "host" and 20880 give "host:20880".
	 */
	@Override
	public String getRemoteAddr() {
		return remoteHost+":"+port;
	}

	@Override
	public String getRemoteHost() {
		return remoteHost;
	}

	/**
	 * No locale, encoding, protocol or language is taken from the RPC, so these four accessors
	 * return null.
	 */
	@Override
	public Locale getLocale() {
		return null;
	}

	@Override
	public String getCharacterEncoding() {
		return null;
	}

	@Override
	public String getProtocol() {
		return null;
	}

	@Override
	public String getLanguages() {
		return null;
	}

	@Override
	public String getClientType() {
		return "DubboClient";
	}

	@Override
	public Map getAttributes() {
		return attributes;
	}

	@Override
	public String getChannelId() {
		return "DubboRPC";
	}
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(getChannelId() + " "+ getRemoteAddr());
		return sb.toString();
	}
	public int getPort() {
		return port;
	}

}
