/*
 * Runs two separate checks on embedded data. The first parses a Base64 X.509 certificate, verifies
 * a SHA1/RSA signature over the UTF-8 bytes of "HELLO" with the certificate's RSA public key, and
 * prints pass or fail. It then prints the signature as recovered with the public key next to a
 * freshly computed SHA-1 digest, so the two can be compared by eye. The second builds an RSA
 * private key from a hex modulus and private exponent, decrypts a Base64 payload, and prints the
 * text after the first colon.
 */
import com.melvitix.pe.common.util.Base64;
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.security.EnDecryptFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * 验证客户证书的签名并解密密码密文
 */
public class CertPinVerifier {

	/** 将十六进制字符串按字节倒序 */
	public static String reverseHexBytes(String hex) {
		// Reverses byte order, not digit order: "0A1B2C" becomes bytes 0A,1B,2C, which are written
		// back as 2C,1B,0A.
		byte[] bb = Hex2Byte.hex2Byte(hex);
		byte[] cc = new byte[bb.length];
		for (int i = 0; i < bb.length; i++) {
			// Index i goes to length-1-i. With 3 bytes, 0 goes to 2 and 2 goes to 0, while the odd
			// middle byte stays at 1.
			cc[bb.length - i - 1] = bb[i];
		}
		return Hex2Byte.byte2Hex(cc);
	}

	public static void verifyCertAndDecodePin(String[] argv) throws Exception {

		/** 用户的数字证书(Base64格式的) */
		String base64Cert = "MIIDQTCCAqqgAwIBAgIQPrZ8ojoooSwQPf0sdo6QmDANBgkqhkiG9w0BAQUFADBxMRcwFQYDVQQDHg55j176dwGP0IQlAEMAQTEnMCUGA1UECh4eeY9e+ncBZXBbV1uJUWiLwU5me6F0BmcJllBRbFP4MQ8wDQYDVQQHHgZ5j13eXgIxDzANBgNVBAgeBnmPXvp3ATELMAkGA1UEBhMCQ04wHhcNMDgwOTI0MDkwMzI5WhcNMTAwOTI0MDkwMzI5WjBwMRgwFgYDVQQDEw9GWkNDQlFZMDAwMDAwMDExDjAMBgNVBAsTBUZaQ0NCMRUwEwYDVQQKHgx/UZT2TwFOGnUoYjcxDzANBgNVBAceBnmPXd5eAjEPMA0GA1UECB4GeY9e+ncBMQswCQYDVQQGEwJDTjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAx8Fbc8EN7O95Zih8jW/htah3jzlRZrNI7V8Dbms9xhnGGqirowxYmmqX9EvSBRHNbvwUX8hTyqX5fiemmCmQyAVl8eQkbn6cSxfMmyOtp7ODbyME/jxDUmjPlRInoXAJrzdHS5q5p7PGyVqhFknz+xnIR6kAu1VbTgBYXLihXqsCAwEAAaOB2jCB1zAfBgNVHSMEGDAWgBTWvcb/TgYDm1EXkukQiAVDvXdIMTAdBgNVHQ4EFgQUV7tERKQ3I/4O6Kyk67OZJwE8tFowDAYDVR0TBAUwAwEBADCBhgYDVR0fBH8wfTB7oHmgd6R1MHMxCzAJBgNVBAYTAmNuMQ8wDQYDVQQIEwZmdWppYW4xDzANBgNVBAcTBmZ1emhvdTENMAsGA1UEChMEZmpjYTEKMAgGA1UECxMBMTEKMAgGA1UECxMBNDEMMAoGA1UECxMDY3JsMQ0wCwYDVQQDEwRjcmwxMA0GCSqGSIb3DQEBBQUAA4GBAAs83J1Q28dqAgbc3ELGPpBmcYQ3jFlJN8PyvT6iU1hpzD1yoEL4kr+t2HdfHJFlocytQcORUOPyVZROzlfCYZt6nMaoehjrscGawHETqhltsEv5KlyEixjeL5QFkbO87CQnOg5cnFZ6r3oD9LV2eOc6updacEQSTQXubI6KFiGC";

		// The Base64 text is decoded to DER bytes for the X.509 factory. An X.509 factory returns
		// X509Certificate, so the cast holds.
		InputStream in = new ByteArrayInputStream(Base64.base64ToByteArray(base64Cert));
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate clientCert = (X509Certificate) cf.generateCertificate(in);

		/** 签名信息 */
		byte[] signPartBytes = Hex2Byte.hex2Byte("8B30EBD3A0AC4E7C005F5508C5D5CAB7CC23C9BC9FE9061DEDBEEDF2A717EEA7130E60059AE988E4B0900E006E4A28C5CA52F0F8F76B88F03AF9F3531A0D04EFDCBBCDA71704D081F7318BEDABBB4C06B18E300CEE455AC2A701732F5E85D235BBC7ACA7B5B51FCAF2779A9D04D1AC69065BF219528A9BB9945094865053F831");

		// Failures here are printed and swallowed, so the private-key decryption below still runs.
		try {

			/** 抽取客户证书的公钥 */
			RSAPublicKey tmpKey = (RSAPublicKey) clientCert.getPublicKey();

			// Rebuilds the key from the hex strings of the certificate key's modulus and exponent.
			// BigInteger.toString(16) gives lowercase hex with no leading zeros.
			RSAPublicKey pubKey = EnDecryptFactory.getRSAPublicKey(tmpKey.getModulus().toString(16), tmpKey.getPublicExponent().toString(16));

			/** 对签名信息进行验签(也可以直接使用上面抽取的公钥,即tmpKey) */
			if (!com.melvitix.pe.common.security.DigitalSignatureUtil.verify(pubKey, "SHA1/RSA", "HELLO".getBytes("UTF-8"), signPartBytes)) {
				System.err.println("fail");
			} else {
				System.err.println("pass");
			}

			// Runs the public key over the signature so the recovered block can be printed beside
			// the SHA-1 digest computed next. Both sides use the UTF-8 bytes of "HELLO", the same
			// bytes passed to verify.
			byte[] digestold = EnDecryptFactory.getInstance().deCrypt("RSA", signPartBytes, tmpKey, "NONE/PKCS1PADDING", null);
			System.err.println(Hex2Byte.byte2Hex(digestold));
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA1");
			md.update("HELLO".getBytes("UTF-8"));
			byte[] digest = md.digest();
			System.err.println(Hex2Byte.byte2Hex(digest));

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Input for the private-key deCrypt overload, which takes Base64 text and returns a String
		// rather than bytes.
		String b64Input = "MDAwMDAxNDABAgAAAWgAAACkAAAqqlIvmaZc3S6mg/63kRf9icLLl2WCZnuUr2h9w2O6jVVSn1LQaFlQUDkuTGkMeYyPiGsnUxjuszVbd2qhoadgpFTNkI2jHXLTgaZfagN7l+EW32W0YLhCWOQ84PX8BWmWdfM5TuGJpCILt3uEx0cbW7frF1ElZlfhaKVOSD8QAjAwMDAwMDIybDl288F7HrvBmya2O6oxq0JJKoO8LA==";
		/** 私钥的模数(十六进制) */
		String m = "b4fb24e0ad392bc5151e8f6192ebf8c023e1487bf391406425cab1b6dcc58693329251642665725a7e14efc6b2c797e516d499c9c85181458e74924ddece2a7e969d85483225b529fec31bf3add3bcaca42e4fb97940a970ffead543ca1c86b98b6d4181bf76b1b8db0d7ca5e9e4de14161ead7de7bd39ad91feacdeb918b03d";
		/** 私钥指数(十六进制) */
		String ve = "252b7f8375904c6109d960f1554f89a34cbb343be0e67027216be3dbfeb3c2d3f08b0494611e6cc2112b13a3e78bfeb25a6207c3dd947fcc5d59abc2ba83f54df9efa6fce89c2768e71fcb1dbc1d889981eac8ea4edd7e1001dd2c3079149453bb2f9a71359958140a908f08beafab2d035cd58c3c48d3a1a9d105d01e540ab1";
		/** 由模数和私钥指数构造RSA私钥 */
		RSAPrivateKey priKey = EnDecryptFactory.getRSAPrivateKey(m, ve);
		/** 使用私钥解密Base64格式的数据 */
		String result = EnDecryptFactory.getInstance().deCrypt(priKey, b64Input);
		// 取冒号之后的部分
		String cipherPin = result.substring(result.indexOf(':') + 1);
		// The printed text is whatever follows the first colon. With no colon, indexOf gives -1,
		// +1 makes 0, and the whole decrypted string is printed.
		System.err.println("result:" + cipherPin);
	}
}
