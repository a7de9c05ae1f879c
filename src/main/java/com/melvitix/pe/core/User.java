package com.melvitix.pe.core;

import java.io.Serializable;
import java.util.Locale;

/**
 * Serializable, so an implementation's fields must serialize too for the user to be stored or
 * copied.
 */
public interface User extends Serializable
{

	/** Get the unique id of user.
	 * @return unique id
	 */
	String getUniqueId();
	
	/**
	 * Set the unique id of user.
	 * 
	 * @param uniqueId
	 *            the unique id of user.
	 */
	void setUniqueId(String uniqueId);
	
	/** Get the user's login id. 
	 * @return
	 */
	String getUserId();
	
	/** Set the user's login id. 
	 * @param userId
	 */
	void setUserId(String userId);
	
	/**
	 * Get name of user.
	 * 
	 * @return user's name.
	 */
	String getName();

	/**
	 * Set the name of user.
	 * 
	 * @param name
	 *            the name of user.
	 */
	void setName(String name);
	/**
	 * Get customer's CIF number.
	 * 
	 * @return customer's CIF number
	 */
	String getCifNo();
	
	/**  
	 * Set the customer's CIF number.
	 * @param cifNo
	 */
	void setCifNo(String cifNo);
	
	/**
	 * The locale can be passed to Locale2Charset.getCharset to choose a charset.
	 */
	Locale getLocale();

	void setLocale(Locale locale);

	Role getRole();
	
	void setRole(Role role);
	
	Object getClientCertificate();
	
	void setClientCertificate(Object clientCertificate);
	
	String getPassword();
	
	void setPassword(String password);
	
	/**
	 * User choose quit deliberately.
	 */
	void logout();
	
	/**
	 * The logout flag is set separately from logout(). Whether logout() changes it depends on the
	 * implementation.
	 */
	void setLogout(boolean logout);
	
	boolean isLogout();
}
