package com.melvitix.pe.security;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * <p>
 * 描述: 加解密接口
 * </p>
 * <p>
 * 业务说明:
 * 对对称密钥和非对称密钥加解密进行封装
 * </p>
 */
public interface EnDecrypt {

    
	/**
	 * 含义：对对称密钥解密的算法，密钥按ID从注册表中获取
	 * 输入：
	 *    algorithm:算法，如”DES“;
	 *    inbuf:密文字节数组
	 *    keyId:密钥ID
	 *    mode:模式 如"CBC/PKCS5Padding"
	 *    iv:向量
	 * 输出：
	 *     解密后内容
	 * 注意事项:
         * mode和iv可以为null，mode为null时缺省值为"CBC/PKCS5Padding",iv为null时不使用向量参数初始化
	 */
	byte[] deCrypt(String algorithm, byte[] inbuf, int keyId, String mode,byte[] iv)
	       throws NoSuchAlgorithmException, NoSuchPaddingException,
					InvalidKeyException, InvalidAlgorithmParameterException,
					IllegalStateException, IllegalBlockSizeException,
					BadPaddingException ;
					
	/**
	 * 含义：对对称密钥解密的算法，密钥作为参数传递
	 * 输入：
	 *    algorithm:算法，如”DES“;
	 *    inbuf:密文字节数组
	 *    key:密钥
	 *    mode:模式 如"CBC/PKCS5Padding"
	 *    iv:向量
	 * 输出：
	 *     解密后内容
	 * 注意事项:
         * mode和iv可以为null，mode为null时缺省值为"CBC/PKCS5Padding",iv为null时不使用向量参数初始化
	 */					
	byte[] deCrypt(String algorithm, byte[] inbuf, Key key, String mode,byte[] iv)
	       throws NoSuchAlgorithmException, NoSuchPaddingException,
					InvalidKeyException, InvalidAlgorithmParameterException,
					IllegalStateException, IllegalBlockSizeException,
					BadPaddingException ;

    /**
	 * 含义:对对称密钥进行加密算法，密钥按ID从注册表中获取
	 * 输入:
	 *    algorithm:算法，如"DES"
	 *    inbuf:明文字节数组
	 *    keyId:密钥ID
	 *    mode:模式  如"CBC/PKCS5Padding"
	 *    iv :向量
	 * 输出
          *   加密后的结果
	 * 注意事项：
	 *      mode和iv可以为null，mode为null时缺省值为"CBC/PKCS5Padding"
         */
    byte[] enCrypt(String algorithm, byte[] inbuf, int keyId, String mode,byte[] iv)
             throws NoSuchAlgorithmException, NoSuchPaddingException, 
                   InvalidKeyException, InvalidAlgorithmParameterException, 
                   IllegalStateException, IllegalBlockSizeException,
                   BadPaddingException; 
	/**
	 * 含义:对对称密钥进行加密算法，密钥作为参数传递
	 * 输入:
	 *    algorithm:算法，如“DES”
	 *    inbuf:明文字节数组
	 *    key:密钥
	 *    mode:模式  如"CBC/PKCS5Padding"
	 *    iv :向量
	 * 输出
          *   加密后的结果
	 * 注意事项：
	 *      mode和iv可以为null，mode为null时缺省值为"CBC/PKCS5Padding"
         */
    byte[] enCrypt(String algorithm, byte[] inbuf, Key key,String mode,byte[] iv)
             throws NoSuchAlgorithmException, NoSuchPaddingException, 
                   InvalidKeyException, InvalidAlgorithmParameterException, 
                   IllegalStateException, IllegalBlockSizeException,
                   BadPaddingException; 
                   
    /**
	 * 含义:对用户密码进行RSA加密，密钥作为参数传递
	 * 输入:
	 *    inbuf:要加密的字节数组
	 *    key:密钥
	 *    mode:模式  如“NONE/KEYOUPADDING”，此时在数据前加两位长度位并填充到模长
	 * 输出
          *   加密后的结果
         */   
    byte[] enCryptForRSA(byte[]inbuf,Key key ,String mode)   
    throws NoSuchAlgorithmException, NoSuchPaddingException, 
    InvalidKeyException, InvalidAlgorithmParameterException, 
    IllegalStateException, IllegalBlockSizeException,
    BadPaddingException; 
                
	/**
	 * 含义:用对称密钥加密后与注册的影子数据比较做验证
	 * 输入：
	 *       shadowId    影子数据ID
	 *       algorithm，算法，如"DES"
	 *       inbuf       明文字节数组
	 *       keyId       密钥id
	 *       mode        模式，可以空，缺省是CBC/PKCS5Padding
	 *       iv          向量，可以空
	 * 输出：
	 *       boolean     true：验证成功       false：验证失败
	 */
	boolean verify(int shadowId,String algorithm,byte[] inbuf,int keyId,String mode,byte[] iv)
	                 throws NoSuchAlgorithmException, NoSuchPaddingException,
	                       InvalidKeyException, InvalidAlgorithmParameterException,
	                       IllegalStateException, IllegalBlockSizeException,
	                       BadPaddingException ;
	                       
	/**
	 * 含义:对密钥以及数据解密
	 * 输入：
	 *      privateKey  私钥
	 *      b64Input    BASE64编码的密文
	 */	                 
    public String deCrypt(Key privateKey, String b64Input)
   		throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, 
   			InvalidKeyException, IllegalBlockSizeException, BadPaddingException;
	                 
}
