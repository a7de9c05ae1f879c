package com.melvitix.pe.common.security;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 数字签名工具
 */
public class DigitalSignatureUtil {

	// BouncyCastle knows the algorithm names used by the callers, such as "SHA1/RSA"
	private static final Provider provider = new BouncyCastleProvider();

	private DigitalSignatureUtil() {
	}

	/**
	 * 用公钥验证data的签名, algorithm如"SHA1/RSA"
	 */
	public static boolean verify(PublicKey publicKey, String algorithm, byte[] data, byte[] signature)
			throws GeneralSecurityException {
		Signature sig = Signature.getInstance(algorithm, provider);
		sig.initVerify(publicKey);
		sig.update(data);
		return sig.verify(signature);
	}
}
