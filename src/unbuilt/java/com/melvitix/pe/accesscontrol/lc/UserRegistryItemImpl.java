/*
 * Mutable UserRegistryItem whose counter and access date live in loginCount and loginDate, so
 * delay checks on this item read the login count and login time.
 */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.User;

public class UserRegistryItemImpl implements UserRegistryItem {
	/**
	 * The fields are public, so they can be changed directly as well as through the setters.
	 */
	public User user;

	public int loginCount;

	public long loginDate;

	public ClientInfo clientInfo;

	public String toString() {
        StringBuffer ret = new StringBuffer(getClass().getName()).append(": ");
        // No separator is written between the user and "loginCount:", and null fields print as
        // "null".
        ret.append(user).append("loginCount: ").append(loginCount).append(" loginDate: ").append(loginDate).append(" clientInfo: ").append(clientInfo);
        return ret.toString();
	}

	public int getCounter() {
		return loginCount;
	}

	public long getAccessDate() {
		return loginDate;
	}

	public User getUser() {
		return user;
	}

	public void setCounter(int value) {
		this.loginCount = value;
	}

	public void setAccessDate(long value) {
		this.loginDate = value;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}
}
