/*
 * Walks through the EnDecrypt API. It registers a 24-byte DESede key as slot 100 and an 8-byte DES
 * key as slot 101, and stores the DES encryption of a password as shadow 0. It then round-trips
 * sample text through a directly passed key and through slots, in ECB and CBC modes, and checks
 * two candidate passwords against the shadow. Finally it loads a JKS resource and decrypts a
 * Base64 payload with its last private key. Slots must be registered before any call that names
 * them.
 */
import com.melvitix.pe.security.EnDecrypt;
import com.melvitix.pe.security.EnDecryptFactory;

/**
 * 加解密Demo程序
 */
public class EnDecryptDemo
{

	/**
	 * 演示各种类型的加解密操作
	 */
	public static void runDemo(String[] argv) throws Exception
	{

		// inbuf2 is 16 bytes, two 8-byte DES blocks, as the nopadding modes need. inbuf is 14
		// bytes and is only used with PKCS5Padding.
		byte[] inbuf = "Hello world!!!".getBytes();
		byte[] inbuf2 = "Hello world!!!12".getBytes();
		byte[] password = "It's my passwd".getBytes();
		// DESede takes 24 key bytes and DES takes 8. The 8-byte initVector matches the block size,
		// as CBC requires.
		byte[] key1Buffer = "123456781234567812345678".getBytes();
		byte[] key2Buffer = "12345678".getBytes();
		byte[] initVector = "sPKdhdz3".getBytes();
		EnDecrypt enDecrypt = EnDecryptFactory.getInstance();
		/** 注册密钥(可用于加解密) */
		final int key1Offset = 100;
		EnDecryptFactory.registerSecretKey(key1Offset, "DESede", key1Buffer);
		final int key2Offset = 101;
		EnDecryptFactory.registerSecretKey(key2Offset, "DES", key2Buffer);
		/** 以唯一的序号注册该密钥的影子密钥(用于口令核对) */
		byte[] tmpBuffer = enDecrypt.enCrypt("DES", password, key2Offset, "ECB/PKCS5Padding", null);
		// Shadow 0 is built with DES, slot 101 and ECB/PKCS5Padding, the same parameters that the
		// verify calls below pass.
		EnDecryptFactory.registerShadowOffset(0, tmpBuffer);

		javax.crypto.spec.SecretKeySpec tmpKey = new javax.crypto.spec.SecretKeySpec(key1Buffer, "DESede");

		// The SecretKeySpec wraps the same bytes as slot 100, so the direct-key round trip and the
		// slot round trip use the same key.
		byte[] outBuffer = enDecrypt.enCrypt("DESede", inbuf2, tmpKey, "ECB/nopadding", null);
		byte[] textBuffer = enDecrypt.deCrypt("DESede", outBuffer, tmpKey, "ECB/nopadding", null);

		// 使用临时构造的3DES密钥对数据进行加解密
		System.out.println("Triple DES result: " + new String(textBuffer));

		// 使用事先注册密钥对数据进行加解密
		outBuffer = enDecrypt.enCrypt("DESede", inbuf2, key1Offset, "ECB/nopadding", null);
		textBuffer = enDecrypt.deCrypt("DESede", outBuffer, key1Offset, "ECB/nopadding", null);

		// 使用事先注册密钥对数据进行加解密
		System.out.println("Triple DES result: " + new String(textBuffer));

		// 使用事先注册密钥对数据进行加解密
		outBuffer = enDecrypt.enCrypt("DESede", inbuf, key1Offset, "CBC/PKCS5Padding", initVector);
		// CBC decryption needs the same IV that was used for encryption; a different IV garbles
		// the first block.
		textBuffer = enDecrypt.deCrypt("DESede", outBuffer, key1Offset, "CBC/PKCS5Padding", initVector);

		// 使用事先注册密钥对数据进行加解密
		System.out.println("Triple DES result: " + new String(textBuffer));

		// 使用事先注册DES密钥对数据进行加解密
		outBuffer = enDecrypt.enCrypt("DES", inbuf2, key2Offset, "ECB/nopadding", null);
		textBuffer = enDecrypt.deCrypt("DES", outBuffer, key2Offset, "ECB/nopadding", null);

		// 使用事先注册密钥对数据进行加解密
		System.out.println("DES result: " + new String(textBuffer));

		// 使用事先注册DES密钥对数据进行加解密
		outBuffer = enDecrypt.enCrypt("DES", inbuf, key2Offset, "ECB/PKCS5Padding", null);
		textBuffer = enDecrypt.deCrypt("DES", outBuffer, key2Offset, "ECB/PKCS5Padding", null);

		// 使用事先注册密钥对数据进行加解密
		System.out.println("DES result: " + new String(textBuffer));

		// 使用事先注册的密钥对用户口令进行验证
		System.err.println("match result:" + enDecrypt.verify(0, "DES", "mypassword".getBytes(), key2Offset, "ECB/PKCS5Padding", null));
		// The first candidate differs from the registered password and the second equals it, so
		// the two printed results are expected to differ.
		System.err.println("match result:" + enDecrypt.verify(0, "DES", "It's my passwd".getBytes(), key2Offset, "ECB/PKCS5Padding", null));

		// 使用密钥库中的私钥解密Base64格式的数据
		String b64Input = "MDAwMDAxNDABAgAAAWgAAACkAABmBMC1znq7zTd6CqQR4foj1xrG7IBssjIscs0jpre49g0TrjanuQAy33bbj1ulTWSQ8ur3cWuBIUhFvhsCUnlaaDLtoutUtDAkHmZ1i7Rd2zW0+qGDb1rDmP65DKA+Y9F7ZBcNNIW3l9W4cMaSqcgDbBrqoroNt1wXk6J1BP9w2jAwMDAwMDE0f3RpvBO0uhK+b7kDbpE=";

		// 从密钥库中读出证书和关联的私钥
		java.security.KeyStore inputKeyStore = java.security.KeyStore.getInstance("JKS");
		// The resource is found relative to class TestEnDecrypt. If the resource is absent, the
		// stream is null, load then gives an empty keystore, and the null check skips close.
		java.io.InputStream keyStoreStream = Class.forName("TestEnDecrypt").getResourceAsStream("test.jks");
		try
		{
			inputKeyStore.load(keyStoreStream, "12345678".toCharArray());
		} finally
		{
			if (keyStoreStream != null)
			{
				keyStoreStream.close();
			}
		}

		// 从密钥库中枚举出所有的别名,取其中最后一个私钥条目
		java.util.Enumeration enumeration = inputKeyStore.aliases();
		java.security.Key pKey = null;
		// Each key entry overwrites pKey, so the last key entry in enumeration order wins. The
		// certificate chain is fetched but not kept.
		while (enumeration.hasMoreElements())
		{
			String keyAlias = (String) enumeration.nextElement();
			System.out.println("alias=[" + keyAlias + "]");

			if (inputKeyStore.isKeyEntry(keyAlias))
			{
				java.security.Key key = inputKeyStore.getKey(keyAlias, "12345678".toCharArray());
				inputKeyStore.getCertificateChain(keyAlias);
				pKey = key;
			}
		}
		// With no key entry, as in the empty keystore from a missing resource, the demo returns
		// before decrypting.
		if (pKey == null)
		{
			return;
		}
		String result = enDecrypt.deCrypt(pKey, b64Input);
		System.err.println("result:" + result);
	}
}
