/*
 * Registers one BouncyCastle provider when the class loads. It offers helpers that build an RSA
 * private key from hex parts, and a single decryptor for a hybrid message in which an
 * RSA-encrypted RC4 key is followed by RC4-encrypted data.
 */
package com.melvitix.pe.enter;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.util.Base64;

public class CryptoHelper
{


    private static Decryptor decryptor;
    private static Hashtable intTable = new Hashtable();
    private static Hashtable forTable = new Hashtable();
    public static final String copyright = "Copyright 2004 Sample Vendor Ltd. All rights reserved.";
    private static Provider provider;

	static {
		provider = new BouncyCastleProvider();
		Security.addProvider( provider);
		decryptor = new RsaRc4Decryptor();
	}

    private CryptoHelper()
    {
    }

    public static Decryptor getDecryptor()
    {
        return decryptor;
    }

	public static RSAPrivateKey loadPrivateKeyHex( String modulusHex, String exponentHex) {
		// Both parts are parsed as base 16, so a null or non-hex value throws before the key
		// factory is reached.
		return loadPrivateKey( new BigInteger( modulusHex, 16), new BigInteger( exponentHex, 16));
	}
	
	public static RSAPrivateKey loadPrivateKey( BigInteger modulus, BigInteger exponent) {
		try {
			java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance( "RSA", provider);
			return( RSAPrivateKey) keyFactory.generatePrivate(new RSAPrivateKeySpec( modulus, exponent));
		} catch (Exception e) {
			throw new RuntimeException( "pe.security.load_rsa_privatekey_failed", e);
		}				

	}
    
    interface Decryptor
    {
        String decrypt(Key key,String newmessage) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException;
    }

    private static class RsaRc4Decryptor implements Decryptor {
        public String decrypt(Key key,String newmessage)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                   IllegalBlockSizeException,  BadPaddingException
        {
			// After Base64 decoding, the layout is an 8-character decimal length len1, then len1
			// bytes whose first 12 are skipped, then an 8-character length len2, then len2 RC4
			// bytes. For len1 140, the RSA block is bytes 20 to 147 and the RC4 data starts at
			// byte 156.
			byte[] allbyte = Base64.getMimeDecoder().decode(newmessage);
			int len1 =Integer.parseInt(new String(allbyte,0,8).trim());
			byte[] RSABlock = new byte[len1-12];
			System.arraycopy(allbyte,12+8,RSABlock,0,len1-12);
			int len2 =Integer.parseInt(new String(allbyte,8+len1,8).trim());
			byte[] RC4Block = new byte[len2];
			System.arraycopy(allbyte,8+len1+8,RC4Block,0,len2);
			
			// RSA decryption is pinned to the BouncyCastle provider instance, while RC4 below is
			// looked up among all registered providers.
			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",provider);
			rsaCipher.init(Cipher.DECRYPT_MODE, key);
			// the RSA block is stored in reverse byte order
			byte[] tmpbyte = new byte[128];
			// Only the first 128 bytes are used, so the block must hold at least 128 bytes,
			// matching a 1024-bit key.
			for(int i=0;i<128;i++)
				tmpbyte[127-i]=RSABlock[i];
			// The RSA plaintext is the RC4 key itself.
			byte[] keybyte = rsaCipher.doFinal(tmpbyte);
			
			SecretKeySpec spec=new SecretKeySpec(keybyte,"RC4");
			Cipher rc4Cipher =Cipher.getInstance("RC4");
			rc4Cipher.init(Cipher.DECRYPT_MODE,spec);
			rc4Cipher.update(new byte[512]);  // skip the first 512 bytes of the keystream
			
			byte[] finalbyte =rc4Cipher.doFinal(RC4Block);
			
			// The bytes are decoded with the platform default charset.
			String plaintxt = new String(finalbyte);
            return plaintxt;
        }

    }

}
