/*
 * Builds an SSL client socket factory from a key store described by path, type and passwords, in
 * the same way as the server-side provider. PKCS11 stores are opened from a token through a
 * provider registered by ProviderFactory; other types are read from keyStorePath with the
 * inherited Spring resource loader. Trust comes from a separate JKS store when one is configured,
 * else from the key store. Each call creates a fresh SSLContext; failures are logged and rethrown
 * as PeRuntimeException.
 */
package com.melvitix.pe.common.socket;

import com.melvitix.pe.common.util.ProviderFactory;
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

public class SimpleSSLSocketFactoryProvider extends DefaultResourceLoader implements SocketFactoryProvider {

	private static Log log = LogFactory.getLog(SimpleSSLSocketFactoryProvider.class);
	
	private String keyStorePath;
	private String keyStoreType = "JKS";
	private String keyStorePassword = "";
	private String keyPassword = "";
	private String algorithm = "sunx509";
	private String protocol = "TLS";
	private String trustedCertKeyStore;
    private String trustedCertKeyStorePassword;

	public SocketFactory getSocketFactory() {
		SSLContext context = null;
		try {
			KeyStore ks;
			
			if(keyStoreType.equals("PKCS11")) {
				// registers the PKCS11 provider configured by keyStorePath
				ProviderFactory.getProvider(keyStorePath);
				ks = KeyStore.getInstance(keyStoreType);
				// Loading with a null stream reads keys from the token itself, the store password
				// acting as its PIN.
				ks.load(null, keyStorePassword.toCharArray());
			}
			else {
				ks = KeyStore.getInstance(keyStoreType);
				// Resolved by DefaultResourceLoader, so classpath: and URL locations work; a
				// missing resource fails here and is wrapped by the catch.
				InputStream in = this.getResource(keyStorePath).getInputStream();
				try {
					ks.load(in, keyStorePassword.toCharArray());
				} finally {
					in.close();
				}
			}
            
            // 从配置证书取TrustStore
            KeyStore ts;
            if( trustedCertKeyStore == null) {
                // Reusing the key store means the server's certificate chain must be trusted by
                // entries in the client's own key store.
                ts = ks;
            }
            else {
                ts = KeyStore.getInstance("JKS");
                InputStream in = this.getResource(trustedCertKeyStore).getInputStream();
                try {
                    // trustedCertKeyStorePassword must accompany trustedCertKeyStore; the finally
                    // block closes the stream even if loading fails.
                    ts.load(in, trustedCertKeyStorePassword.toCharArray());
                } finally {
                    in.close();
                }
            }
		    
			KeyManagerFactory keyManagerFactory = KeyManagerFactory
					.getInstance(algorithm);
			// Unless setKeyPassword was called after setKeyStorePassword, this is the store
			// password.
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
			// Rethrowing a PeRuntimeException as is avoids double wrapping; checked and other
			// exceptions get the initialize_SSL_error key.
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

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
		// The key password follows the store password here, so an explicit setKeyPassword only
		// sticks when it comes after this setter.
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
