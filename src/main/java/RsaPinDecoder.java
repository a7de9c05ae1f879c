/*
 * Decrypts a fixed hex RSA ciphertext with PKCS1 padding, using a private key built from a hex
 * modulus and private exponent, and prints the plaintext as a string.
 */
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.security.EnDecryptFactory;

import java.security.interfaces.RSAPrivateKey;

/**
 * 解密RSA加密的密码密文
 */
public class RsaPinDecoder {

    /**
     * argv is not read; every input is a literal below.
     */
    public static void decodePin(String[] argv) throws Exception {

	/** 私钥的模数(十六进制) */
	String m = "a6f2ffddccec32638547ad0889669c165c64deebd900be0e7d015655be0ca7e341efd2fe5b76303c51852ffb028667b07137506ab07d8000629e0d5408e6bf164a6c5acc06af941ce762648ce56db6e93958cbb70a8801aeef34025d0f807b062aafff1347fd30502b3cc538f7d3bdb771494cbfbe37aa03607e71b5f5184c3b";
	/** 私钥指数(十六进制) */
	String ve = "16fae9e760f6be34debab001b5d00efa30fb9d87bf560fd334b7c36788027bf59734e8c92453cf6dee16b4350bf2ee40e644a3e81ba51ac272d0a8ab0192a988b1dcd911381b1462c14882c962216b9ba9be60817d67390a1ae95011f07b2a06795ffc2f5afb732a2bd63ff6b780582ff5fa1ea18ff1d5a26ee1e6e6c842b059";
	/** 公钥指数 */
	String e = "10001";

	/** 由模数和私钥指数构造RSA私钥 */
	RSAPrivateKey priKey = EnDecryptFactory.getRSAPrivateKey(m, ve);

	/** 密码密文(十六进制格式) */
	byte[] pinCipherBytes = Hex2Byte.hex2Byte("8fac4b9701a0fa750de78eda01c5c73ac075f88c9799427c403affe47d3afe75b524ccc8713281bee441c0861e4cbbfab006b74fa7e78ce6da6de4cacb777f1c669ddf10e5f7e6fe4ce791ecc00f94b780c7d10334bd3698bc8c8b0dc0a72579ed417c87c2bac410892e3d1b24afa25266a9a0967dd9f592a0a0bdcea8bed917");
	/** 解出明文密码 */
	byte[] passwordBytes = EnDecryptFactory.getInstance().deCrypt("RSA", pinCipherBytes, priKey, "NONE/PKCS1PADDING", null);
	// No charset is passed, so the decrypted bytes are decoded with the platform default charset.
	String pin = new String(passwordBytes);
	// The result goes to standard error, like the other outputs here.
	System.err.println("result:" + pin);

    }
}
