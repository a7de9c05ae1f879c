/*
 * Supplies JCE providers from two sources. A Bouncy Castle provider is loaded by reflection and
 * registered when the class initializes. A PKCS#11 provider is built from a configuration name on
 * first request and then cached.
 */
package com.melvitix.pe.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * 构建一个jce Provider,用于采用软加密或硬件加密
 */
public class ProviderFactory {

	private static final Log logger = LogFactory
												.getLog(ProviderFactory.class);

	private static Provider defaultProvider;

	private static Provider pkcs11Provider;
	static {
		// If Bouncy Castle is missing or cannot be constructed, the error is logged and
		// defaultProvider stays null, so getProvider(null) then returns null.
		try {
			Class providerClass = Class
					.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			Constructor constructor = providerClass.getConstructor();
			Provider provider = (Provider) constructor.newInstance();
			Security.addProvider(provider);
			defaultProvider = provider;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private ProviderFactory() {
	}

	
	public static Provider getProvider(String cfgName) {
		if (cfgName == null) {
			return defaultProvider;
		}
		// Only the first successful call configures a token. Later calls get the cached provider
		// whatever cfgName they pass. A failure returns null and leaves the field null, so the
		// next call tries again.
		if (pkcs11Provider == null) {
			try {
				// the token is configured on the JDK's SunPKCS11 provider (Provider.configure, Java 9+)
				Method configure = Provider.class.getMethod("configure", String.class);
				Provider provider = (Provider) configure.invoke(Security.getProvider("SunPKCS11"), cfgName);
				Security.addProvider(provider);
				pkcs11Provider = provider;
			}
			catch (Exception e) {
				logger.error(e.getMessage(),e);
				return null;
			}
		}
		return pkcs11Provider;
		
	}
 
}
