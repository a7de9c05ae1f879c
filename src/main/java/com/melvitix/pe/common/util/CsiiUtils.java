package com.melvitix.pe.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;
import javax.servlet.ServletRequest;

import com.melvitix.pe.core.Constants;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.comm.rmi.RMISockets;
import com.melvitix.pe.transform.stream.Util;

/**
 * Static helpers shared by the channels and services.
 */
public abstract class CsiiUtils {

	private CsiiUtils() {
	}

	/**
	 * Lays the digits of value into a mask of '9', 'x/X' and 'z/Z' placeholders, for example
	 * edit("20010101", "9999-99-99") gives "2001-01-01".
	 */
	public static String edit(String value, String mask) {
		return Util.edit(value, mask);
	}

	/**
	 * Removes every character of dropChars and pads the rest on the left with '0' up to len.
	 */
	public static String scale(String s, String dropChars, int len) {
		return Util.scale(s, dropChars, len);
	}

	/**
	 * The addresses of this host, as text.
	 */
	public static String[] getLocalAddresses() {
		InetAddress[] addresses = RMISockets.getLocalAddresses();
		String[] result = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++)
			result[i] = addresses[i].getHostAddress();
		return result;
	}

	public static boolean isLocalAddress(String host) {
		return RMISockets.isLocalAddress(host);
	}

	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * The client's certificate from the request attribute the channels fill from an SSL session:
	 * the first one issued by one of the issuers (their DNs), or the first one when issuers is
	 * null or empty.
	 */
	public static X509Certificate getClientCertificate(Context context, List issuers) {
		if (context == null)
			return null;
		Object certs = context.getRequestAttribute(Constants.CLIENT_CERTIFICATES_ATTRIBUTE_NAME);
		if (!(certs instanceof Object[]))
			return null;
		Object[] chain = (Object[]) certs;
		for (int i = 0; i < chain.length; i++) {
			if (!(chain[i] instanceof X509Certificate))
				continue;
			X509Certificate cert = (X509Certificate) chain[i];
			if (issuers == null || issuers.isEmpty())
				return cert;
			for (int j = 0; j < issuers.size(); j++) {
				X500Principal issuer = new X500Principal(issuers.get(j).toString());
				if (issuer.equals(cert.getIssuerX500Principal()))
					return cert;
			}
		}
		return null;
	}

	/**
	 * The CN of the certificate's subject.
	 */
	public static String getCN(X509Certificate cert) {
		return getName(cert, "CN");
	}

	/**
	 * The CN of the subject followed by the certificate's serial number in hex.
	 */
	public static String getCNwithSN(X509Certificate cert) {
		return getCN(cert) + cert.getSerialNumber().toString(16).toUpperCase();
	}

	private static String getName(X509Certificate cert, String attribute) {
		String dn = cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
		StringTokenizer st = new StringTokenizer(dn, ",");
		while (st.hasMoreTokens()) {
			String part = st.nextToken().trim();
			if (part.toUpperCase().startsWith(attribute + "="))
				return part.substring(attribute.length() + 1);
		}
		return null;
	}

	/**
	 * The serial number, in hex, of the client certificate the servlet container put on the
	 * request; null without one.
	 */
	public static String getSNFromRequest(ServletRequest request) {
		Object certs = request.getAttribute("javax.servlet.request.X509Certificate");
		if (certs instanceof X509Certificate[] && ((X509Certificate[]) certs).length > 0)
			return ((X509Certificate[]) certs)[0].getSerialNumber().toString(16).toUpperCase();
		return null;
	}

	/**
	 * Splits a comma separated list into a set of trimmed, non-empty names.
	 */
	public static Set string2Set(String s) {
		Set set = new HashSet();
		if (s == null)
			return set;
		StringTokenizer st = new StringTokenizer(s, ",");
		while (st.hasMoreTokens()) {
			String name = st.nextToken().trim();
			if (name.length() > 0)
				set.add(name);
		}
		return set;
	}

	/**
	 * The MD5 digest of the data.
	 */
	public static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String bytes2HexStr(byte[] data) {
		return Hex2Byte.byte2Hex(data);
	}
}
