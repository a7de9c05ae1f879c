/*
 * Parses a Base64 X.509 certificate and checks, with its RSA public key, a Base64 SHA1/RSA
 * signature over the GBK bytes of a fixed BankId/UserId/timestamp string, then prints pass or
 * fail. Along the way it prints a decoded Base64 literal and the signature re-encoded to Base64.
 * After that it prints the signature as recovered with the public key next to a fresh SHA-1 digest
 * of the same bytes, for comparison by eye.
 */
import com.melvitix.pe.common.util.Base64;
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.security.EnDecryptFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

/**
 * 验证客户证书对签名信息的签名是否正确
 */
public class CertSignatureVerifier {

	/** 将十六进制字符串按字节倒序 */
	public static String reverseHexBytes(String hex) {
		// Reverses byte order, not digit order: "0A1B2C" becomes bytes 0A,1B,2C, which are written
		// back as 2C,1B,0A.
		byte[] bb = Hex2Byte.hex2Byte(hex);
		byte[] cc = new byte[bb.length];
		for (int i = 0; i < bb.length; i++) {
			// Index i goes to length-1-i, so for 2 bytes, position 0 goes to 1 and position 1 goes
			// to 0.
			cc[bb.length - i - 1] = bb[i];
		}
		return Hex2Byte.byte2Hex(cc);
	}

	public static void verifyCertSignature(String[] argv) throws Exception {

		/** 用户的数字证书(Base64格式的) */
		String base64Cert = "MIIDuzCCAySgAwIBAgIQdOm1+jY2iTIiuxZ+8OTnqDANBgkqhkiG9w0BAQUFADAkMQswCQYDVQQGEwJDTjEVMBMGA1UEChMMQ0ZDQSBURVNUIENBMB4XDTA5MDQxOTE2NTIxMVoXDTExMDQxOTE2NTIxMVoweDELMAkGA1UEBhMCQ04xFTATBgNVBAoTDENGQ0EgVEVTVCBDQTEOMAwGA1UECxMFSlhDQ0IxEjAQBgNVBAsTCUN1c3RvbWVyczEuMCwGA1UEAxQlMDQxQDE2NzgyMDA2OTE5NUA2NzgyMDA2OTE5NUAwMDAwMDAwMTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAoYuDE1JgaZo/dTJEu70DB7uMkh/QpiLdgxzgFpHyEx7XHyMuG/YrfMU/y41rCz0emCjjqj+W3OJ0JkQNmtFNXyIoaH8kNeBDM8wecyR9Guqm5k9kc46ZLnjEk//NbopLkTfMEUYS+1s4EHa0U5erDKz7uy8pwdmwp7OEdRtBtK0CAwEAAaOCAZgwggGUMB8GA1UdIwQYMBaAFEZy3CVynwJOVYO1gPkL2+mTs/RFMB0GA1UdDgQWBBSvbMQJxThUXo0FlFIiJqnIiR06HzALBgNVHQ8EBAMCBaAwEgYDVR0RBAswCYEHMUAxLmNvbTAMBgNVHRMEBTADAQEAMDsGA1UdJQQ0MDIGCCsGAQUFBwMBBggrBgEFBQcDAgYIKwYBBQUHAwMGCCsGAQUFBwMEBggrBgEFBQcDCDCB5QYDVR0fBIHdMIHaME6gTKBKpEgwRjELMAkGA1UEBhMCQ04xFTATBgNVBAoTDENGQ0EgVEVTVCBDQTEMMAoGA1UECxMDQ1JMMRIwEAYDVQQDEwljcmwxMjZfOTAwgYeggYSggYGGf2xkYXA6Ly8yMTAuNzQuNDEuODc6Mzg5L0NOPWNybDEyNl85MCxPVT1DUkwsTz1DRkNBIFRFU1QgQ0EsQz1DTj9jZXJ0aWZpY2F0ZVJldm9jYXRpb25MaXN0P2Jhc2U/b2JqZWN0Y2xhc3M9Y1JMRGlzdHJpYnV0aW9uUG9pbnQwDQYJKoZIhvcNAQEFBQADgYEACTu/1IBezbt3u58gf+C0J2mcxkfVGE/hgSfY6lFeZnfD3/OLl+Q1ovVNPGLhb3g6kmja6jLnYzflBCqXnSspBTtMSd5DZnBC1grj0yYvTNJSpRkrsEtABVmYIZLfZSCt1aCkE0p6g9bDlPC0vhZZkU0GM1VdkkquDh1Q7VytW9M=";

		InputStream in = new ByteArrayInputStream(Base64.base64ToByteArray(base64Cert));
		// new String is given no charset, so the decoded bytes are printed with the platform
		// default charset.
		System.err.println(new String(Base64.base64ToByteArray("QmFua0lkPTk5OTl+fH5Vc2VySWQ9dGVzdDE0fnx+X1BFU2lnblRpbWVzdGFtcD0xMjQxMDc3MDU5Mzkw")));

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate clientCert = (X509Certificate) cf.generateCertificate(in);

		/** 签名信息 */
		byte[] signPartBytes = Base64.base64ToByteArray("DC685H9BAOdkj5I5PxlofyrjhOM9e4YXHda73z8VdVJcH029Iuy0eIjlqy551lN7sXq8TScw4kZdPdtNUn/0XOCzlb2vgaLn2vvu1OepGPE6JhT7Iyzbhy60AcyQ1gSm/N+UaQ8oMzgC2MywmXB7Eg0ywC0eVB8tWWz4KM/tM6U=");

		// Re-encoding the decoded bytes prints the signature back in Base64, so the Base64
		// helpers' round trip can be checked against the literal.
		System.err.println(Base64.byteArrayToBase64(signPartBytes));

		// Failures inside this block are printed and swallowed rather than thrown to the caller.
		try {

			/** 抽取客户证书的公钥 */
			RSAPublicKey tmpKey = (RSAPublicKey) clientCert.getPublicKey();

			RSAPublicKey pubKey = EnDecryptFactory.getRSAPublicKey(tmpKey.getModulus().toString(16), tmpKey.getPublicExponent().toString(16));

			/** 对签名信息进行验签(也可以直接使用上面抽取的公钥,即tmpKey) */
			if (!com.melvitix.pe.common.security.DigitalSignatureUtil.verify(pubKey, "SHA1/RSA", "BankId=9999~|~UserId=test14~|~_PESignTimestamp=1241077059390".getBytes("GBK"), signPartBytes)) {
				System.err.println("fail");
			} else {
				System.err.println("pass");
			}

			// Runs the public key over the signature so its recovered block can be printed next to
			// the digest computed from the same GBK bytes.
			byte[] digestold = EnDecryptFactory.getInstance().deCrypt("RSA", signPartBytes, tmpKey, "NONE/PKCS1PADDING", null);
			System.err.println(Hex2Byte.byte2Hex(digestold));
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA1");
			md.update("BankId=9999~|~UserId=test14~|~_PESignTimestamp=1241077059390".getBytes("GBK"));
			byte[] digest = md.digest();
			System.err.println(Hex2Byte.byte2Hex(digest));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
