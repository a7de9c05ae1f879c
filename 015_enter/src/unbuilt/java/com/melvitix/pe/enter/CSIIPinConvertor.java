/*
 * Decrypts a Base64 RSA-encrypted PIN block and returns the text after its first colon, once the
 * leading millisecond timestamp is within the allowed skew of server time. The private key is
 * built on first use and kept in a static field shared by all instances. convert decrypts, then
 * checks the timestamp, then strips it.
 */
package com.melvitix.pe.enter;

import java.security.interfaces.RSAPrivateKey;

/**
 * 将UIBS输入的经RSA加密的PIN解密并取出其中的密码部分
 * modulus, private_exponent 为用于解密的 RSA 私钥
 * Pinblock 格式:
 *         timestamp + ":" + real_pin_block
 *         timestamp: 毫秒数, 可带一个非数字的前缀字符
 * 其他语言转换时必须转换为此格式。
 *
 */
public class CSIIPinConvertor {

    /**
     * Converted to milliseconds when checked: 5 gives an accepted window of plus or minus 300000
     * ms.
     */
    private long timeout = 5;   // 允许的客户端与服务器时差(分钟)
    private String modulus = "";
    private String privExponent = "";

    private static RSAPrivateKey privKey = null;

    public CSIIPinConvertor() {
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String convert(String pwdBase64) {
        String pinBlockKeyValue;
        java.security.interfaces.RSAPrivateKey privKey = this.getPrivKey();
        try {
            pinBlockKeyValue = RSAHelper.decrypt(privKey, pwdBase64);
        } catch (Exception e) {
            throw new SecurityException("uibs.security_input_decrpt_fail:" + e);
        }
        // 先检查时间戳是否超时
        checkTimestamp(pinBlockKeyValue);
        
        int pos = pinBlockKeyValue.indexOf(':');
        // checkTimestamp has already thrown if there is no colon, so pos is at least 0; for
        // "1700:1234" this returns "1234".
        return pinBlockKeyValue.substring(pos+1);
    }

    private void checkTimestamp(String request) {
        long diff = 0;
        long current = System.currentTimeMillis();
        int pos = request.indexOf(':');
        if (pos < 0) {
            throw new SecurityException("uibs.security_input_invalid_format.");
        }
        long client_time = 0;
        char tsFlag = request.charAt(0);
        // Any other first character is skipped as a one-character prefix; a timestamp that is not
        // a number makes parseLong throw NumberFormatException.
        if (tsFlag >= '0' && tsFlag <= '9' ) {
            client_time = Long.parseLong(request.substring(0, pos));
        }
        else {
            // 首字符为前缀标志, 跳过
            client_time = Long.parseLong(request.substring(1, pos));
        }
        diff = current - client_time;
        if (diff > timeout*60*1000 || diff < -timeout*60*1000) {
            throw new SecurityException("uibs.security_input_timeout.");
        }
    }

    /**
     * Synchronized so concurrent first calls build the key only once.
     */
    private synchronized java.security.interfaces.RSAPrivateKey getPrivKey() {
        if (privKey == null) {
            this.modulus = "YOUR_RSA_MODULUS_HEX";
            this.privExponent = "YOUR_RSA_PRIVATE_EXPONENT_HEX";
            privKey = RSAHelper.buildRSAPrivateKey(this.modulus, this.privExponent);
        }
        return this.privKey;
    }
        
}
