package com.melvitix.pe.core;

/**
 * Holds the tokens of the current operation.
 * 
 * 
 */
public interface TokenHolder
{
	/**
	 * Key values differ from their constant names, e.g. RESUBMIT_TOKEN_KEY is "Resubmit_Token".
	 * Pass the constant, not its Java name as a string. Interface fields are implicitly public
	 * static final.
	 */
	static final String SECURITY_TOKEN_KEY = "Security_Token";
	
	static final String RESUBMIT_TOKEN_KEY = "Resubmit_Token";
	
	static final String OTP_TOKEN_KEY = "OTP_Token";

	static final String MOBILE_TOKEN_KEY = "Mobile_Token";
	
	/**
	 * LOGIN_TOKEN and MOBILE_TOKEN_KEY are not among the keys listed in the method comments below.
	 */
	static final String LOGIN_TOKEN = "Login_Token";

	/** set Token value
	 *  @param key The Token Name "RESUBMIT_TOKEN_KEY" or" SECURITY_TOKEN_KEY" or "OTP_TOKEN_KEY"
	 *  @param token The token value 
	 */
	public void setToken(String key, Object token);
	
	/**get Token value
	 *  @param key The Token Name "RESUBMIT_TOKEN_KEY" or" SECURITY_TOKEN_KEY" or "OTP_TOKEN_KEY"
	 *  @return The Token Value
	 */
	public Object getToken(String key);
	
	
	/**get Token value Info when the Token is created
	 *  @param key The Token Name "RESUBMIT_TOKEN_KEY" or" SECURITY_TOKEN_KEY" or "OTP_TOKEN_KEY"
	 *  @return The Token Value
	 */
	public Object getTrsKeyInfo(String key);

	/**save Token value Info when the Token is created
	 *  @param key The Token Name "RESUBMIT_TOKEN_KEY" or" SECURITY_TOKEN_KEY" or "OTP_TOKEN_KEY"
	 *  @param trsKey The Token value Info
	 */
	public void setTrsKeyInfo(String key,Object trsKey);
	
}
