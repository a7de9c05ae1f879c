/*
 * Decrypts RSA-encrypted password input, checks that a timestamp inside the decrypted text lies
 * within a timeout window of the server clock, and returns the text after the first ':'. convert
 * returns that text as is, while convertLoginPin and convertPin pass it through RSADecryptL, a
 * second RSA decryption with a separate key. The first key is built once and kept in a static
 * field, so every instance shares it after the first call; the second key is rebuilt on every
 * call. Decryption, format and timestamp failures are reported as SecurityException.
 */
package com.melvitix.pe.enter;

import java.security.interfaces.RSAPrivateKey;
import java.util.Properties;

/**
 * 密码转换服务。
 * 
 */
public class CSIIPinConvertor {

	/** 限制时间超时值(单位:分钟). */
	private long timeout = 5;

	/**
	 * 1024位密钥长度(512位服务器解密)
	 */
	private String modulus = "";

	private String privExponent = "";

	/**
	 * RSA私钥.
	 */
	private static RSAPrivateKey privKey = null;

	/**
	 * 设置超时值.
	 * @param i 超时值(单位:分钟).
	 */
	public void setTimeout(long i) {
		// Read by checkTimestamp as minutes on either side of now; with 0, only a timestamp equal
		// to the current millisecond passes.
		timeout = i;
	}

	/**
	 * 转换
	 * @param tradePin 被加密的密码.
	 * @return 转换后的密码.
	 */
	public String convert(String tradePin) {
		RSAPrivateKey privKey = getPrivKey();
		String clearResultStr = null;
		try {
			// 解密
			clearResultStr = RSAHelper.decrypt(privKey, tradePin);// RSA解密后字符串由可选的一位前缀,timestamp,':',最后是password组成.
		} catch (Exception e) {
			// The cause is joined into the message text rather than attached as a cause.
			throw new SecurityException("uibs.security_input_decrpt_fail:" + e);
		}
		checkTimestamp(clearResultStr);
		// checkTimestamp has already rejected text without ':', so pos is not negative here.
		int pos = clearResultStr.indexOf(':');
		// Only the first ':' splits, so "P123:ab:c" yields "ab:c" after the prefix P is skipped.
		return clearResultStr.substring(pos + 1);
	}
	
	/**
	 * 转换登录密码
	 * @param tradePin 被加密的密码.
	 * @return 转换后的密码.
	 */
	public String convertLoginPin(String tradePin) {
		RSAPrivateKey privKey = getPrivKey();
		String clearResultStr = null;
		try {
			// 解密
			clearResultStr = RSAHelper.decrypt(privKey, tradePin);
		} catch (Exception e) {
			throw new SecurityException("uibs.security_input_decrpt_fail:" + e);
		}
		checkTimestamp(clearResultStr);
		int pos = clearResultStr.indexOf(':');

		// The password part is itself RSA ciphertext for the second key, so it is decrypted again.
		return RSADecryptL(clearResultStr.substring(pos + 1));
	}
	

	/**
	 * 转换交易密码
	 * @param tradePin 被加密的密码.
	 * @return 转换后的密码.
	 */
	public String convertPin(String tradePin) {
		RSAPrivateKey privKey = getPrivKey();
		String clearResultStr = null;
		try {
			// 解密
			clearResultStr = RSAHelper.decrypt(privKey, tradePin);
		} catch (Exception e) {
			throw new SecurityException("uibs.security_input_decrpt_fail:" + e);
		}
		checkTimestamp(clearResultStr);
		int pos = clearResultStr.indexOf(':');

		// Follows the same steps as convertLoginPin.
		return RSADecryptL(clearResultStr.substring(pos + 1));
	}


	/**
	 * 检测时间戳.
	 * @param temp 带时间戳等的解密字符串.
	 */
	private void checkTimestamp(String temp) {
		long time = 0;
		long now = System.currentTimeMillis();
		int pos = temp.indexOf(':');
		if (pos < 0) {
			throw new SecurityException("uibs.security_input_invalid_format.");
		}

		// 首字符不是数字时视为前缀,跳过
		char c = temp.charAt(0);
		// A non-numeric timestamp makes Long.parseLong throw NumberFormatException, not
		// SecurityException.
		if (c >= '0' && c <= '9') {
			time = Long.parseLong(temp.substring(0, pos));
		} else {
			time = Long.parseLong(temp.substring(1, pos));
		}
		// Positive means the client clock is ahead, negative means behind; both directions are
		// allowed.
		long timeInterval = time - now;
		// With timeout 5 the bound is 300000 ms, so an interval of -200000 passes and one of
		// 400000 throws.
		if (timeInterval <= 1l * timeout * 60 * 1000 && timeInterval >= -1l * timeout * 60 * 1000) {
			return;
		}
		throw new SecurityException("uibs.security_input_timeout.");
	}

	/**
	 * 实始化私钥.
	 * @return RSA私钥.
	 */
	private synchronized RSAPrivateKey getPrivKey() {
		// Later calls reuse the cached key; synchronized stops two threads on one instance from
		// building it at the same time.
		if (privKey != null) {
			return privKey;
		}
		Properties p = new Properties();
		/** 1024位密钥长度(512位服务器解密) */
		modulus = "a0d4c76453e0c06ae7be19b74a12bcd5f5aafb42c6820e7e6aa2b19988b11c8245fc8db41c6957a52bb5366e6c9f307114467a569c9bf88ca01bc058af6910e6d4c9495f253e58fe731a479df9cdddd9e13a46584446369a184289e0523b2edf15a5d62e95f04d7b02ea7fa7be7f6506fab144d92c984f5e8bf219fa9fd62a5f";
		privExponent = "PRIVATE_EXPONENT_PLACEHOLDER";
		privKey = RSAHelper.buildRSAPrivateKey(modulus, privExponent);
		return privKey;
	}
	/**
	 * RSA的16进制字符串类型的登录密码解密.
	 * 
	 * @param HexStringPassword 16进制字符串类型加密的密码
	 * @return 明文密码
	 * @throws SecurityException 解密相关异常
	 */
	public String RSADecryptL(String HexStringPassword) throws SecurityException {
		
		RSAPrivateKey privKey = getOtherPrivKey();
		
		try {
			// 解密
			String clearResultStr = RSAHelper.RSADecryptL(privKey, HexStringPassword);
			// 将解密后的明文返回
			return clearResultStr;
		} catch (Exception e) {
			// Unlike convert, the original exception is kept as the cause.
			throw new SecurityException("decryt password error.", e);
		}
	}

	/**
	 * RSA的16进制字符串类型的密码解密.
	 * 
	 * @param HexStringPassword 16进制字符串类型加密的密码
	 * @return 明文密码
	 * @throws SecurityException 解密相关异常
	 */
	public String RSADecryptP(String HexStringPassword) throws SecurityException {
		
		RSAPrivateKey privKey = getOtherPrivKey();
		
		try {
			String clearResultStr = RSAHelper.RSADecryptP(privKey, HexStringPassword);
			// 将解密后的明文返回
			return clearResultStr;
		} catch (Exception e) {
			throw new SecurityException("decryt password error.", e);
		}
	}
		
	/**
	 * Builds a fresh key on every call, with nothing cached.
	 */
	private synchronized RSAPrivateKey getOtherPrivKey() {
		String Modulus = "6D3FFBD7CBDA0922D86939E869153DB469757753C560969122CD1ACF4441A6459175288C54AFA0E4C6EB446BDBB8777DA9CB77DA989BA90CF064A7A6F95E6949"; 
		String  PrivateExponent = "OTHER_PRIVATE_EXPONENT_PLACEHOLDER";
		RSAPrivateKey privKey = RSAHelper.buildRSAPrivateKey(Modulus, PrivateExponent);
		return privKey;
	}

	

}
