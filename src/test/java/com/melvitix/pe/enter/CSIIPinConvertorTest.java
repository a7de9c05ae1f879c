package com.melvitix.pe.enter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CSIIPinConvertorTest {

	/**
	 * The envelope the PIN input control sends, made with the public half of the shipped
	 * powerenter.properties key: 8-digit key block length, 12-byte key blob header, the RSA-encrypted
	 * RC4 key in reverse byte order, 8-digit data length, the RC4-encrypted text (keystream after 512 bytes).
	 */
	private static String envelope(String text) throws Exception {
		Properties p = new Properties();
		p.load(CSIIPinConvertorTest.class.getResourceAsStream("/powerenter.properties"));
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(p.getProperty("m"), 16), BigInteger.valueOf(0x10001)));
		byte[] rc4Key = new byte[16];
		new SecureRandom().nextBytes(rc4Key);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, pub);
		byte[] k = rsa.doFinal(rc4Key);
		Cipher rc4 = Cipher.getInstance("RC4");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rc4Key, "RC4"));
		rc4.update(new byte[512]);
		byte[] data = rc4.doFinal(text.getBytes("ISO-8859-1"));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(String.format("%08d", 12 + k.length).getBytes("ISO-8859-1"));
		b.write(new byte[] { 1, 2, 0, 0, 1, 0x68, 0, 0, 0, (byte) 0xa4, 0, 0 });
		for (int i = k.length - 1; i >= 0; i--) {
			b.write(k[i]);
		}
		b.write(String.format("%08d", data.length).getBytes("ISO-8859-1"));
		b.write(data);
		return Base64.getEncoder().encodeToString(b.toByteArray());
	}

	@Test
	public void convertsPinWithinTimeWindow() throws Exception {
		CSIIPinConvertor c = new CSIIPinConvertor();
		c.setTimeout(5);
		assertEquals("123456", c.convert(envelope("p" + System.currentTimeMillis() + ":123456")));
	}

	@Test
	public void rejectsPinOutsideTimeWindow() throws Exception {
		CSIIPinConvertor c = new CSIIPinConvertor();
		c.setTimeout(5);
		try {
			c.convert(envelope((System.currentTimeMillis() - 6 * 60 * 1000L) + ":123456"));
			fail();
		} catch (Exception e) {
			assertEquals("uibs.security_input_timeout", e.getMessage());
		}
	}

	@Test
	public void rejectsEnvelopeOfAnotherKey() throws Exception {
		try {
			new CSIIPinConvertor().convert("MDAwMDAxNDABAgAAAWgAAACkAAAqqlIvmaZc3S6mg/63kRf9icLLl2WCZnuUr2h9w2O6jVVSn1LQaFlQUDkuTGkMeYyPiGsnUxjuszVbd2qhoadgpFTNkI2jHXLTgaZfagN7l+EW32W0YLhCWOQ84PX8BWmWdfM5TuGJpCILt3uEx0cbW7frF1ElZlfhaKVOSD8QAjAwMDAwMDIybDl288F7HrvBmya2O6oxq0JJKoO8LA==");
			fail();
		} catch (Exception e) {
			assertEquals("uibs.security_input_decrpt_fail", e.getMessage());
		}
	}
}
