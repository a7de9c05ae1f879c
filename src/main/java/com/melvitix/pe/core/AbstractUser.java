package com.melvitix.pe.core;

import java.util.Locale;

/**
 * Holds every property of a user as a plain bean.
 */
public abstract class AbstractUser implements User {

	private String uniqueId;
	private String userId;
	private String name;
	private String cifNo;
	private Locale locale;
	private Role role;
	private Object clientCertificate;
	private String password;
	private boolean logout;

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCifNo() {
		return cifNo;
	}

	public void setCifNo(String cifNo) {
		this.cifNo = cifNo;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public Object getClientCertificate() {
		return clientCertificate;
	}

	public void setClientCertificate(Object clientCertificate) {
		this.clientCertificate = clientCertificate;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void logout() {
		this.logout = true;
	}

	public void setLogout(boolean logout) {
		this.logout = logout;
	}

	public boolean isLogout() {
		return logout;
	}
}
