/*
 * Turns an encrypted PIN field into the plain PIN. Static setup reads powerenter.properties and
 * builds one shared RSA private key from its m and ve hex values. convert then decrypts through
 * CryptoHelper, checks the embedded timestamp against a window of timeoutMinutes on either side of
 * now, and returns the PIN. Call setTimeout before convert, since the window is zero until then.
 */
package com.melvitix.pe.enter;

import java.io.InputStream;
import java.security.interfaces.RSAPrivateKey;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSIIPinConvertor
{
	protected Log log = LogFactory.getLog(getClass());

    private static RSAPrivateKey privateKey;
    private long timeoutMinutes;
    private static Properties properties;

    static
    {
    	try
    	{
    		properties = new Properties();
    		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("powerenter.properties");
    		try
    		{
    			properties.load(in);
    		}
    		finally
    		{
    			if (in != null)
    				in.close();
    		}
            // Any failure here, including a missing resource, is rethrown unchecked, so the class
            // fails to initialize and cannot be used at all.
            privateKey = CryptoHelper.loadPrivateKeyHex(properties.getProperty("m"), properties.getProperty("ve"));
        } catch (Exception e) {
            throw new RuntimeException("cannot_init_powerenter",e);
        }
    }

    public CSIIPinConvertor()
    {
    }

    public String convert(String pin) throws Exception
    {
        String decryptPin = decrypt(pin);
        // decrypt logs and swallows every error and returns null, so all decryption problems
        // surface here as a decrypt failure.
        if (decryptPin == null)
        {
            throw new Exception("uibs.security_input_decrpt_fail");
        }
        else
        {
            // decrypted text is "<timestamp>:<pin>", the timestamp optionally preceded by one non-digit character
            int pinSeperator = decryptPin.indexOf(58);
            // A colon that is missing or sits at index 0 gives the invalid-format error, while a
            // non-numeric timestamp throws NumberFormatException instead.
            if (pinSeperator > 0)
            {
                long timestamp;
                if (decryptPin.charAt(0) >= '0' && decryptPin.charAt(0) <= '9')
                    timestamp = Long.parseLong(decryptPin.substring(0, pinSeperator));
                else
                    timestamp = Long.parseLong(decryptPin.substring(1, pinSeperator));
                long now = System.currentTimeMillis();
                long diff = now - timestamp;
                // The window is symmetric: with timeoutMinutes 5, a difference of up to 300000 ms
                // in either direction passes.
                if (diff > timeoutMinutes * 60L * 1000L || diff < -timeoutMinutes * 60L * 1000L)
                {
                    throw new Exception("uibs.security_input_timeout");
                }
                else
                {
                    // Everything after the first colon is kept, so the PIN itself may contain
                    // colons.
                    String pinValue = decryptPin.substring(pinSeperator + 1);
                    return pinValue;
                }
            }
            else
            {
                throw new Exception("uibs.security_input_invalid_format");
            }
        }
    }

    private String decrypt(String rsaString)
    {
        RSAPrivateKey key = privateKey;
        try
        {
            return CryptoHelper.getDecryptor().decrypt(key, rsaString);
        }
        catch (Exception e)
        {
            log.error(e);
        }
        return null;
    }


    public void setTimeout(long timeout)
    {
        timeoutMinutes = timeout;
    }
}
