/*
 * Builds a client SSL socket factory from a key store and key password supplied by a
 * KeyStoreManagement, plus an optional separate trust store. The key material feeds a
 * KeyManagerFactory, and the trust store feeds a TrustManagerFactory; when no trust store is set,
 * the key store is used in its place. Both sets of managers initialise a new SSLContext on every
 * call to getSocketFactory. All setters, especially setKeyStoreManagement, must be applied before
 * that call.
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
    
    /**
     * One algorithm name selects both the KeyManagerFactory and the TrustManagerFactory, so
     * setAlgorithm changes both.
     */
    private String algorithm = "sunx509";
    
    private String protocol = "TLS";
    
    /**
     * Resource location of a separate JKS trust store. Once it is set, trustedCertKeyStorePassword
     * must also be set, or toCharArray throws and the error is wrapped below.
     */
    private String trustedCertKeyStore;
    
    private String trustedCertKeyStorePassword;
    
    public SocketFactory getSocketFactory() {
        SSLContext sslc = null;
        try {
            KeyStore ks = keyStoreManagement.getKeyStore();
            KeyStore trustedCert;
            if ( this.trustedCertKeyStore == null ) {
                trustedCert = ks;
            }else {
                trustedCert = KeyStore.getInstance( "JKS" );
                InputStream trustedCertIn = getResource(this.trustedCertKeyStore).getInputStream();
                try {
                    trustedCert.load( trustedCertIn, 
                            this.trustedCertKeyStorePassword.toCharArray() );
                } finally {
                    trustedCertIn.close();
                }
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance( algorithm );
            // The key password from keyStoreManagement unlocks the private key entries; it is
            // distinct from whatever password opened the store.
            kmf.init( ks, this.keyStoreManagement.getKeyPassword().toCharArray() );
            KeyManager[] km = kmf.getKeyManagers();
            
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init( trustedCert );
            TrustManager[] tm = tmf.getTrustManagers();
                      
            sslc = SSLContext.getInstance(protocol); 
            // Passing a null SecureRandom makes the context use the platform's default source of
            // randomness.
            sslc.init( km, tm, null);
        }catch(Exception e) {
            log.error("initialize SSL error.", e);
            // A failure that is already a PeRuntimeException passes through unchanged. Anything
            // else, including a NullPointerException from an unset field, is logged and wrapped
            // under the key initialize_SSL_error.
            if ( e instanceof PeRuntimeException ) {
                throw (PeRuntimeException)e;
            }else {
                throw new PeRuntimeException( "initialize_SSL_error", e );
            }
        }
        // Every failure above throws, so this line is reached only after init succeeded and sslc
        // is non-null.
        return sslc.getSocketFactory();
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

    public void setTrustedCertKeyStorePassword(String trustedCertKeyStorePassword) {
        this.trustedCertKeyStorePassword = trustedCertKeyStorePassword;
    }

    public void setKeyStoreManagement(KeyStoreManagement keyStoreManagement) {
        this.keyStoreManagement = keyStoreManagement;
    }
}
