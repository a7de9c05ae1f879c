package com.melvitix.pe.common.util;

/**
 * Base64 text of bytes and back; line breaks in the text are skipped.
 */
public abstract class Base64 {

	private Base64() {
	}

	public static byte[] base64ToByteArray(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static String byteArrayToBase64(byte[] a) {
		return java.util.Base64.getEncoder().encodeToString(a);
	}
}
