/*
 * Describes the client side of an RPC call as a ClientInfo. It holds a host and port from the
 * constructor or setters, a channel id that defaults to "RPCChannel", a fixed client type and a
 * mutable attribute map. The locale, encoding, protocol and language getters all return null.
 */
package com.melvitix.pe.adapter;

import com.melvitix.pe.core.ClientInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * RPC客户端信息
 */
public class AdapterClientInfo implements ClientInfo {
	private String remoteHost;
	private int port;
	private String channelId = "RPCChannel";
	/**
	 * getAttributes returns this same map, so changes a caller makes to it stay on this object.
	 */
	private Map attributes = new HashMap();

	public AdapterClientInfo() {
	}

	public AdapterClientInfo(String remoteHost, int port) {
		this.port = port;
		this.remoteHost = remoteHost;
	}

	public String getRemoteAddr() {
		// A null host prints as "unknown", so a default-constructed instance reads "unknown:0".
		return (remoteHost == null ? "unknown" : remoteHost) + ":" + port;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public Locale getLocale() {
		return null;
	}

	public String getCharacterEncoding() {
		return null;
	}

	public String getProtocol() {
		return null;
	}

	public String getLanguages() {
		return null;
	}

	public String getClientType() {
		return "RPCClient";
	}

	public Map getAttributes() {
		return attributes;
	}

	public String getChannelId() {
		return channelId;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getChannelId()).append("[").append(getRemoteAddr()).append("]");
		return sb.toString();
	}

	public int getPort() {
		return port;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
