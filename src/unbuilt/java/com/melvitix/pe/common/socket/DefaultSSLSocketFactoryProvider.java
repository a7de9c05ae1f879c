/*
 * Builds an SSL client socket factory from a key store obtained from KeyStoreManagement. Each
 * getSocketFactory call loads the trust store, creates key and trust managers with the configured
 * algorithm and initialises a fresh SSLContext for the configured protocol; any failure is logged
 * and surfaced as a PeRuntimeException. Trust store locations are resolved through the inherited
 * Spring resource loader.
 */
package com.melvitix.pe.common.socket;

import com.melvitix.pe.common.util.KeyStoreManagement;
import com.melvitix.pe.core.PeRuntimeException;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.DefaultResourceLoader;

public class DefaultSSLSocketFactoryProvider extends DefaultResourceLoader implements SocketFactoryProvider {

	private static Log log = LogFactory.getLog(DefaultSSLSocketFactoryProvider.class);
	
	private KeyStoreManagement keyStoreManagement;
	private String algorithm = "sunx509";
	private String protocol = "TLS";
	private String trustedCertKeyStore ;
	private String trustedCertKeyStorePassword;
	
	public SocketFactory getSocketFactory() {
		SSLContext context = null;
		try {
		    KeyStore ks = keyStoreManagement.getKeyStore();
		    
		    // 从配置证书取TrustStore
		    KeyStore ts;
		    // Without a separate trust store location, the key store doubles as the trust store,
		    // so peer certificates must be trusted by entries there.
		    if( trustedCertKeyStore == null) {
		        ts = ks;
		    }
		    else {
		        ts = KeyStore.getInstance("JKS");
		        InputStream trustIn = this.getResource(trustedCertKeyStore).getInputStream();
		        try {
		            // The trust store password has to be set whenever a location is; a null one
		            // throws NullPointerException, which the catch below wraps.
		            ts.load(trustIn, trustedCertKeyStorePassword.toCharArray());
		        } finally {
		            trustIn.close();
		        }
		    }
		    
			KeyManagerFactory keyManagerFactory = KeyManagerFactory
					.getInstance(algorithm);
			// Private keys are unlocked with the key password from KeyStoreManagement, which may
			// differ from the store password.
			keyManagerFactory.init(ks, keyStoreManagement.getKeyPassword().toCharArray());
			KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(algorithm);
			trustManagerFactory.init(ts);
			TrustManager[] trustManagers = trustManagerFactory
					.getTrustManagers();
			context = SSLContext.getInstance(protocol);
			// A null SecureRandom makes the context use the default source of randomness.
			context.init(keyManagers, trustManagers, null);
		} catch (Exception e) {
			log.error("initialize SSL error.", e);
			// A PeRuntimeException is rethrown unchanged so it is not wrapped twice; every other
			// failure is wrapped with the initialize_SSL_error key.
			if (e instanceof PeRuntimeException)
				throw (PeRuntimeException) e;
			else
				throw new PeRuntimeException("initialize_SSL_error", e);
		}
		return context.getSocketFactory();
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setTrustedCertKeyStore(String trustedCertKeyStore) {
		this.trustedCertKeyStore = trustedCertKeyStore;
	}

	public void setTrustedCertKeyStorePassword(
			String trustedCertKeyStorePassword) {
		this.trustedCertKeyStorePassword = trustedCertKeyStorePassword;
	}

	public void setKeyStoreManagement(KeyStoreManagement keyStoreManagement) {
        this.keyStoreManagement = keyStoreManagement;
    }
	
}
