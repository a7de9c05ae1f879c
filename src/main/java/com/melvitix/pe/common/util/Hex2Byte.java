package com.melvitix.pe.common.util;

/**
 * Converts between bytes and their hex text.
 */
public abstract class Hex2Byte {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private Hex2Byte() {
	}

	/**
	 * Reads upper or lower case hex, two digits a byte.
	 */
	public static byte[] hex2Byte(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("odd length hex: " + hex);
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Writes upper case hex, two digits a byte.
	 */
	public static String byte2Hex(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++)
			sb.append(DIGITS[(b[i] >> 4) & 0xf]).append(DIGITS[b[i] & 0xf]);
		return sb.toString();
	}
}
