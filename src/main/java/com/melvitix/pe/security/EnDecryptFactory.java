/*
 * Provides a process-wide encryption facility built on the Bouncy Castle provider: the static
 * block registers the provider and creates the single EnDecrypt implementation that getInstance
 * returns. Symmetric keys and expected ciphertexts ("shadows") live in two static Hashtables keyed
 * by integer offset. They must be registered before the id-based encrypt, decrypt and verify calls
 * look them up. Every symmetric and RSA operation goes through doCipher, except the Base64
 * envelope decryption, which builds its own RSA and RC4 ciphers. Static helpers build RSA keys
 * from modulus and exponent, generate and print key pairs, and serialize a public key into a
 * little-endian Base64 blob.
 */
package com.melvitix.pe.security;

import com.melvitix.pe.core.PeRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.util.Base64;

/**
 * <p>
 * 描述:加解密工厂
 * </p>
 */
public class EnDecryptFactory {
    /**
     * Single shared implementation, created once in the static block; getInstance hands out this
     * same object to every caller.
     */
    private static EnDecrypt impl;
    /**
     * Maps Integer offsets to Key objects; registerKey writes it and cryptByKeyId reads it, and a
     * later put at the same offset replaces the earlier key.
     */
    private static Hashtable keyRegistry;  
    /**
     * Maps Integer offsets to expected ciphertext bytes that verify compares a fresh encryption
     * against.
     */
    private static Hashtable shadowRegistry;
    private static Log log;

	public static final String copyright =
		"Copyright 2004 Example Software Co. All rights reserved.";
	
	// 加解密使用的安全提供器
    private static Provider provider; 

    static {
        log = LogFactory.getLog(EnDecryptFactory.class);
        keyRegistry = new Hashtable();
        shadowRegistry = new Hashtable();
        // 加入bcp
        provider = new BouncyCastleProvider();
        // Registering the provider globally also makes it visible to lookups that pass no
        // provider, such as the RC4 cipher in the envelope decryption.
        Security.addProvider(provider);
        impl = new EnDecryptImpl();
    }

    /**
     * 禁用构造器
     */
    
    private EnDecryptFactory() {}

    /**
     * 取实现单例 
     * @return EnDecryptImpl 
     */
    
    public static EnDecrypt getInstance() {
        return impl;
    }

	/**
	 * 作用：指定位数生成公私密钥对，并在控制台显示。
	 */
    public static void initKeyPair(int keySize)
			throws NoSuchAlgorithmException,
					IOException {
		KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA",provider);
		// keySize goes straight to the generator, and each call seeds it with a fresh
		// SecureRandom.
		keyPairGen.initialize(keySize, new SecureRandom());
		KeyPair pair = keyPairGen.genKeyPair();
		// 输出生成的公钥和私钥
		RSAPublicKey pubKey = (RSAPublicKey) pair.getPublic();
		// Both halves of the new pair go to System.err; the private key is printed as modulus and
		// private exponent in hex.
		printPublicKey(pubKey);
		RSAPrivateKey priKey = (RSAPrivateKey) pair.getPrivate();
		printPrivateKey(priKey);
	}

	/**
	 * 作用：公钥输出方法。
	 * 注意：System.err
	 */
    public static void printPublicKey(RSAPublicKey pubKey) throws IOException {
		System.err.println("PublicKey:");
		// Values print in hexadecimal, the same form that getRSAPublicKey(String,String) parses
		// back.
		System.err.println("Modulus:" + pubKey.getModulus().toString(16));
		System.err.println("Exponent:" + pubKey.getPublicExponent().toString(16));
		System.err.println("KeyBlob:" + getRSAPublicKeyEncoding(pubKey));
	}

	/**
	 * 作用：私钥输出方法。
	 * 注意：System.err
	 */
    
    public static void printPrivateKey(RSAPrivateKey priKey){
		System.err.println("PrivateKey:");
		System.err.println("Modulus:" + priKey.getModulus().toString(16));
		System.err.println("Exponent:" + priKey.getPrivateExponent().toString(16));
	}

    
    /** 通过十六进制字符串获取公钥
     * **/
    public static RSAPublicKey getRSAPublicKey(String modulus, String publicExponent) {
        // Hex parsing happens here, outside the try in the BigInteger overload, so a malformed
        // string raises NumberFormatException rather than PeRuntimeException.
        return getRSAPublicKey(new BigInteger(modulus, 16), new BigInteger(publicExponent, 16));
    }

    /**
     * 直接通过大数获取公钥
     * 
     */

    public static RSAPublicKey getRSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA", provider);
            RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, publicExponent);
            // Any failure from the key factory, such as a rejected spec, is wrapped in
            // PeRuntimeException under a message key.
            return (RSAPublicKey)kf.generatePublic(spec);
        } catch (Exception e) {
            throw new PeRuntimeException("pe.security.load_rsa_publickey_failed", e);
        }
   }
   
    /**
     * 通过十六进制字符串获取私钥
     * 
     */
    public static RSAPrivateKey getRSAPrivateKey(String modulus, String privateExponent) {
        return getRSAPrivateKey(new BigInteger(modulus, 16), new BigInteger(privateExponent, 16));
    }
    
    /**
     * 直接通过大数获取私钥
     * 
     */
    
    public static RSAPrivateKey getRSAPrivateKey(BigInteger modulus,BigInteger privateExponent)  {
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA", provider);
            RSAPrivateKeySpec spec = new RSAPrivateKeySpec(modulus, privateExponent);
            return (RSAPrivateKey) kf.generatePrivate(spec);
        } catch (Exception e) {
            throw new PeRuntimeException("pe.security.load_rsa_privatekey_failed", e);
        }
    }
    

    /**
     * 获得公钥base64-encoded形式
     * 
     */
    public static String getRSAPublicKeyEncoding(RSAPublicKey pk) throws IOException {
        // Builds the blob as the fixed header, a 4-byte modulus bit length, a 4-byte public
        // exponent, then the modulus bytes, with each multi-byte value written least significant
        // byte first.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] header = { 
            0x06, 0x02, 
            0x00, 0x00, 
            0x00, (byte)0xA4, // 算法标识
            0x00, 
            0x00, (byte)0x52, // RSA1
            0x53, 0x41, 0x31};

        bout.write(header);
        //write bit len;
        int bitLength = pk.getModulus().bitLength();
        byte[] bitBytes = new byte[4];
        for(int i = 0; i<4; i++) {
            // Little-endian order: a 1024-bit modulus (0x400) gives the bytes 00 04 00 00.
            bitBytes[i] = (byte)((bitLength >> (i * 8)) & 0xff);
        }
        bout.write(bitBytes);
        // intValue keeps only the low 32 bits of the exponent; 65537 (0x10001) is written as 01 00
        // 01 00.
        int exp = pk.getPublicExponent().intValue();
        byte[] bitBytes1 = new byte[4];
        for(int i = 0; i<4; i++) {
            bitBytes1[i] = (byte)((exp >> (i * 8)) & 0xff);
        }
        bout.write(bitBytes1);
        // 模数按小端序写出
        byte[] modules = pk.getModulus().toByteArray();
        // toByteArray is big-endian and may carry a leading sign byte; taking only (bitLength+7)/8
        // bytes from the end drops that byte. For a 1024-bit modulus the array has 129 bytes and
        // size is 128, so indexes 128 down to 1 are written.
        int size = (pk.getModulus().bitLength() + 7) / 8;
        int offset = modules.length - 1;
        for(; size > 0; size--) {
            bout.write(modules[offset--]);
        }
        // The MIME encoder splits the Base64 text into lines.
        return Base64.getMimeEncoder().encodeToString(bout.toByteArray());
    }


    /**
     * 注册密钥
     * @param key 密钥字节
     */
    
    public static void registerSecretKey(int keyOffset, String algorithm, byte[] key) {
        // The raw bytes become a SecretKeySpec under the given algorithm name and are stored like
        // any other key.
        SecretKeySpec tmpKey = new SecretKeySpec(key, algorithm);
        registerKey(keyOffset, tmpKey);
    }

    /**
     * 注册密钥
     * @param key 密钥
     */
    public static void registerKey(int keyOffset, java.security.Key key) {
        // Hashtable refuses null values, so a null key throws NullPointerException here rather
        // than at lookup.
        keyRegistry.put(new Integer(keyOffset), key);
    }

    /**
     * 注册影子数据
     * @param shadow 影子
     */
    public static void registerShadowOffset(int shadowOffset, byte[] shadow) {
        shadowRegistry.put(new Integer(shadowOffset), shadow);
    }

    /**
     * 私有接口实现
     */
    private static class EnDecryptImpl implements EnDecrypt {

        public byte[] deCrypt(String algorithm, byte[] inbuf, int keyOffset, String mode , byte[] iv)
               throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                      InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException,
                      BadPaddingException {
                      
            // Looks the key up by offset, then decrypts through doCipher.
            return cryptByKeyId(algorithm,inbuf,keyOffset,mode,iv,Cipher.DECRYPT_MODE);
        }

        /**
         * 对密文的解密
         * @param algorithm 算法
         * @param inbuf 密文
         * @key 密钥
         * @param mode  运算模式
         * @param iv 向量
         * mode和iv可以为null，mode为null时缺省值为"CBC/PKCS5Padding"
         */
        
        public byte[] deCrypt(String algorithm, byte[] inbuf, Key key, String mode , byte[] iv)
                throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                       InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException,
                       BadPaddingException {
            return doCipher(algorithm,inbuf,key,mode,iv,Cipher.DECRYPT_MODE);
        }
        
 
        public byte[] enCrypt(String algorithm, byte[] inbuf, int keyOffset, String mode , byte[] iv)
               throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                      InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException,
                      BadPaddingException {

            return cryptByKeyId(algorithm,inbuf,keyOffset,mode,iv,Cipher.ENCRYPT_MODE);
        }

        /**
         * 对明文的加密
         * @param algorithm 算法
         * @param inbuf 明文
         * @key 密钥
         * @param mode  运算模式
         * @param iv 向量
         * mode和iv可以为null，mode为null时缺省值为"CBC/PKCS5Padding"
         */
        public byte[] enCrypt(String algorithm, byte[] inbuf, Key key, String mode , byte[] iv)
               throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                      InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException,
                      BadPaddingException {
            return doCipher(algorithm,inbuf,key,mode,iv,Cipher.ENCRYPT_MODE);
        }
        
        /**
         * 对密码的RSA加密，"NONE/KEYOUPADDING"模式下采用长度位＋密码并填充到模长
         * @param inbuf 密码串
         * @key 密钥
         * @param mode  运算模式
         *          
         */
        public byte[] enCryptForRSA(byte[]inbuf,Key key ,String mode)   
        throws NoSuchAlgorithmException, NoSuchPaddingException, 
        InvalidKeyException, InvalidAlgorithmParameterException, 
        IllegalStateException, IllegalBlockSizeException,
        BadPaddingException  
        {
            // 注意，key是RSAPublicKey类型必须强制转换
            if (mode.equals("NONE/KEYOUPADDING"))
            {
                // The key must be an RSAPublicKey in this branch, or the cast throws
                // ClassCastException.
                RSAPublicKey pubKey = (RSAPublicKey)key;
                // The block length in bytes is (bitLength+7)>>3, which is 128 for a 1024-bit
                // modulus. The padded block fills exactly that length and is encrypted as raw RSA
                // with no further padding.
                return doCipher("RSA",padWithLength(inbuf,(pubKey.getModulus().bitLength() +7 )>> 3),pubKey,"NONE/NOPADDING",null,Cipher.ENCRYPT_MODE);
            }
            else
            {
                // Any other mode is passed on as "RSA/" plus mode, with no IV; mode must be
                // non-null because equals is called on it above.
                return doCipher("RSA",inbuf,key,mode,null,Cipher.ENCRYPT_MODE);
            }
        }

 
        /**
         * 带长度的打包方法（长度位＋盐值）
         * @param buffer 盐值
         * @param n  算法模长
         *          
         */
        private static byte[] padWithLength(byte[] buffer,int n)
        { 
            // Layout: two ASCII decimal digits giving the input length, then the input, then bytes
            // of value 1 up to length n. For 6 input bytes and n = 128: '0','6', the data at
            // indexes 2..7, and indexes 8..127 set to 1.
            byte[] ba = new byte[n];
            int len = buffer.length;
            ba[0] = (byte) ('0' + len / 10); // len / 10
            ba[1] = (byte) ('0' + len % 10); // len % 10
            int i = 0,j = 2;
            // The input must fit in n - 2 bytes, or the copy runs past ba and throws
            // ArrayIndexOutOfBoundsException; the two digits cover lengths 0 to 99.
            while (i<len &&n > 0  ) // 复制原数据
                ba[j++] = buffer[i++];
            
            while (j<n)
                ba[j++]=(byte)1;
            return ba;
        }
 

        /**
         * 加密后与影子数据比较
         * @param shadowOffset　影子key
         * @param algorithm 算法
         * @param inbuf 明文
         * @key 密钥
         * @param mode  运算模式
         * @param iv 向量
         * mode和iv可以为null，mode为null时缺省值为"CBC/PKCS5Padding"
         */
        
        public boolean verify(int shadowOffset, String algorithm, byte[] inbuf,
                int keyOffset, String mode, byte[] iv) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalStateException,
			IllegalBlockSizeException, BadPaddingException {
			
			// A missing shadow is reported as RuntimeException, whereas a missing key surfaces
			// from cryptByKeyId as InvalidKeyException.
			byte[] shadow = (byte[]) shadowRegistry.get(new Integer(shadowOffset));
			if (shadow == null)
			    throw new RuntimeException("cannot find the shadow in  shadow registry");

			// Verification re-encrypts the plaintext, so the algorithm, key, mode and IV must
			// match those that produced the shadow; any difference gives a mismatch.
			byte[] toBeCompared = cryptByKeyId(algorithm,inbuf,keyOffset,mode,iv,Cipher.ENCRYPT_MODE);
			// Arrays.equals also returns false when the lengths differ.
			return Arrays.equals(shadow, toBeCompared);    
		}
        
        /**
         * 使用内置key加解密时的方法
         */
		
        private static byte[] cryptByKeyId(String algorithm,byte[]inbuf,int keyOffset,String mode, byte[] iv,int opmode)
        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
        InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException,
        BadPaddingException{
            // The Integer key matches those put by registerKey because Hashtable compares keys
            // with equals.
            Key tmpKey = (Key) keyRegistry.get(new Integer(keyOffset));
            if (tmpKey  == null )
            {
                // An unregistered offset is reported as InvalidKeyException, so callers handle it
                // like an unusable key.
                throw  new InvalidKeyException("cannot find key in  key registry");
            }
            return doCipher(algorithm,inbuf,tmpKey,mode,iv,opmode);
        }
        
        /**
         * 统一的加解密调用接口
         */
        private static byte[] doCipher(String algorithm, byte[] inbuf, Key tmpKey, String mode , byte[] iv,int opmode)
               throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                      InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException,
                      BadPaddingException {
            String transformation = null;
            // A null mode selects CBC with PKCS5 padding, so "DES" becomes "DES/CBC/PKCS5Padding";
            // otherwise mode is appended after a slash.
            if (mode == null)
            {
                transformation = algorithm+"/CBC/PKCS5Padding";
            }
            else
            {
                transformation = algorithm+"/"+mode;
            }
            Cipher cipher = Cipher.getInstance(transformation,provider);
            // A null IV is replaced by a zeroed, block-sized array only in the default-mode case,
            // so encryption and decryption with the default mode and no IV use the same IV. With
            // an explicit mode and a null IV, the cipher is initialized without parameters.
            if (iv == null && mode == null)
            {
                iv = new byte[cipher.getBlockSize()];
            }
            if (iv != null)
            {
                IvParameterSpec para = new IvParameterSpec(iv);
                cipher.init(opmode,tmpKey,para);
            }
            else
            {
                cipher.init(opmode,tmpKey);
            }
            // Processes the whole input in one call; padding or size errors surface as
            // BadPaddingException or IllegalBlockSizeException.
            return cipher.doFinal(inbuf);
        }

		

        /**
         * 解析BASE64编码的报文，用私钥以RSA解密出RC4密钥，再用RC4密钥解密数据得到明文
         * 
         */
            
        public String deCrypt(Key privateKey, String b64Input)
			throws IOException, NoSuchAlgorithmException, NoSuchPaddingException,
				InvalidKeyException, IllegalBlockSizeException,
				BadPaddingException {

            // Decoded layout: an 8-byte ASCII decimal key length keyLen, a key field of keyLen
            // bytes whose first 12 bytes are skipped, an 8-byte ASCII decimal data length, then
            // the data.
            byte[] raw = Base64.getMimeDecoder().decode(b64Input);
            // recover rc4 key
            int keyLen = Integer.parseInt(new String(raw,0,8).trim());
            // With keyLen = 140, keyBytes takes raw[20..147], the data length is read from
            // raw[148..155] and the data starts at raw[156].
            byte[] keyBytes = new byte[keyLen - 12] ;
            System.arraycopy(raw,20,keyBytes,0,keyLen - 12);
            // recover data
            int dataLen = Integer.parseInt(new String(raw,8+keyLen, 8).trim());
            byte[] dataBytes = new byte[dataLen] ;
            System.arraycopy(raw,8+keyLen+8,dataBytes,0,dataLen);
            
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",provider);
            cipher.init(Cipher.DECRYPT_MODE,privateKey);
            // Only the first 128 key bytes are used, reversed before RSA decryption, so keyLen
            // must be at least 140.
            byte[] rKeyBytes = new byte[128]; // 128字节，逆序还原
            for (int i=0;i< 128;i++)
            {
                rKeyBytes[127 -i] = keyBytes[i];
            }
             // The cipher strips the PKCS#1 padding, leaving the RC4 key bytes.
             byte[] key = cipher.doFinal(rKeyBytes) ;
             // 根据key解密dataBytes
            SecretKeySpec tmpKey = new SecretKeySpec(key,"RC4");
            // No provider is passed here, so the lookup searches the registered providers in
            // preference order.
            Cipher cipherrc = Cipher.getInstance("RC4");
            cipherrc.init(Cipher.DECRYPT_MODE,tmpKey);
            // Encrypting 512 zero bytes and discarding the output consumes that much keystream, so
            // decryption of the data starts at keystream offset 512; the sender must skip the same
            // amount.
            cipherrc.update(new byte[512]);  // 先丢弃512字节的密钥流
            byte[] plainText = cipherrc.doFinal(dataBytes);
            // The bytes become text in the platform default charset.
            return new String(plainText);
		}
        
    }
}
