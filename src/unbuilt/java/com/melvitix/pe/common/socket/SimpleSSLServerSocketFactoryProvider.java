/*
 * Builds an SSL server socket factory from a key store described by path, type and passwords. A
 * PKCS11 type loads keys from a token through a registered provider, while any other type reads
 * the store from keyStorePath via the inherited Spring resource loader. A separate JKS trust store
 * is optional. Each getServerSocketFactory call builds a new SSLContext, and failures are logged
 * and rethrown as PeRuntimeException.
 */
package com.melvitix.pe.common.socket;

import com.melvitix.pe.common.util.ProviderFactory;
import com.melvitix.pe.core.PeRuntimeException;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.DefaultResourceLoader;

public class SimpleSSLServerSocketFactoryProvider extends DefaultResourceLoader implements ServerSocketFactoryProvider {

	private static Log log = LogFactory.getLog(SimpleSSLServerSocketFactoryProvider.class);
	
	private String keyStorePath;
	private String keyStoreType = "JKS";
	private String keyStorePassword = "";
	private String keyPassword = "";
	private String algorithm = "SunX509";
	private String protocol = "TLS";
	private String trustedCertKeyStore;
    private String trustedCertKeyStorePassword;
    
	public ServerSocketFactory getServerSocketFactory() {
		SSLContext context = null;
		try {
			KeyStore ks;
			
			if(keyStoreType.equals("PKCS11")) {
				// registers the PKCS11 provider configured by keyStorePath
				ProviderFactory.getProvider(keyStorePath);
				ks = KeyStore.getInstance(keyStoreType);
				// A token-backed store has no stream, so it is loaded with null and the password
				// serves as the token PIN.
				ks.load(null, keyStorePassword.toCharArray());
			}
			else {
				ks = KeyStore.getInstance(keyStoreType);
				// The path is resolved by the inherited DefaultResourceLoader, so classpath: and
				// URL locations are accepted; a missing resource fails here and is wrapped by the
				// catch.
				InputStream in = this.getResource(keyStorePath).getInputStream();
				try {
					ks.load(in, keyStorePassword.toCharArray());
				} finally {
					// The stream is closed even when loading fails, for example on a wrong
					// password.
					in.close();
				}
			}

			// 从配置证书取TrustStore
            KeyStore ts;
            // With no trust store location, the key store also supplies the trusted certificates.
            if( trustedCertKeyStore == null) {
                ts = ks;
            }
            else {
                ts = KeyStore.getInstance("JKS");
                InputStream in = this.getResource(trustedCertKeyStore).getInputStream();
                try {
                    ts.load(in, trustedCertKeyStorePassword.toCharArray());
                } finally {
                    in.close();
                }
            }

			KeyManagerFactory keyManagerFactory = KeyManagerFactory
					.getInstance(algorithm);
			// keyPassword equals keyStorePassword unless setKeyPassword was called after
			// setKeyStorePassword.
			keyManagerFactory.init(ks, keyPassword.toCharArray());
			KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(algorithm);
			trustManagerFactory.init(ts);
			TrustManager[] trustManagers = trustManagerFactory
					.getTrustManagers();
			context = SSLContext.getInstance(protocol);
			context.init(keyManagers, trustManagers, null);
		} catch (Exception e) {
			log.error("initialize SSL error.", e);
			if (e instanceof PeRuntimeException)
				throw (PeRuntimeException) e;
			else
				throw new PeRuntimeException("initialize_SSL_error", e);
		}
		// context is non-null here, because every failure above leaves the method through the
		// catch.
		return context.getServerSocketFactory();
	}
	
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
		// Setting the store password also resets the key password, so a distinct key password must
		// be set after this call.
		this.keyPassword = keyStorePassword;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setTrustedCertKeyStore(String trustedCertKeyStore) {
		this.trustedCertKeyStore = trustedCertKeyStore;
	}

	public void setTrustedCertKeyStorePassword(String trustedCertKeyStorePassword) {
		this.trustedCertKeyStorePassword = trustedCertKeyStorePassword;
	}

}
