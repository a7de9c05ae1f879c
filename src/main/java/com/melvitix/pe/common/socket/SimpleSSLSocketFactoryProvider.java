/*
 * Client-side counterpart of the server provider: it loads a key store, or creates one from a
 * provider for PKCS11, and chooses a trust store. It builds key and trust managers from them with
 * one algorithm name and returns the SocketFactory of a freshly initialised SSLContext. Values
 * come only from the setters, and getSocketFactory reads them at call time, so later setter calls
 * affect only later factories. setKeyStorePassword also resets the key password, making the order
 * of those two setters significant.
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
    
    /**
     * Lower-case default; JCA looks up algorithm names without regard to case, so this matches
     * SunX509.
     */
    private String algorithm = "sunx509";
    
    private String protocol = "TLS";
    
    /**
     * Optional resource location of a JKS trust store; null means the key store also serves as the
     * trust store.
     */
    private String trustedCertKeyStore;
    
    private String trustedCertKeyStorePassword;
    
    public SocketFactory getSocketFactory() {
        SSLContext sslc = null;
        try {
            KeyStore ks;
            // The PKCS11 branch never opens keyStorePath as a resource; the path only goes to
            // ProviderFactory.getProvider, and the store loads from a null stream with just the
            // password.
            if (this.keyStoreType.equals("PKCS11")) {
                ProviderFactory.getProvider(this.keyStorePath);
                ks = KeyStore.getInstance(this.keyStoreType);
                ks.load(null, this.keyStorePassword.toCharArray());
            }else {
                // Any other type is read from keyStorePath through the inherited resource loader,
                // so that path must resolve to a readable resource.
                ks = KeyStore.getInstance(this.keyStoreType);
                InputStream ksIn = getResource(this.keyStorePath).getInputStream();
                try {
                    ks.load( ksIn, 
                            this.keyStorePassword.toCharArray() );
                } finally {
                    // The finally block closes the stream whether or not load succeeds.
                    ksIn.close();
                }
            }
            KeyStore trustedCert;
            if ( this.trustedCertKeyStore == null ) {
                trustedCert = ks;
            }else {
                trustedCert = KeyStore.getInstance( "JKS" );
                // Requires trustedCertKeyStorePassword to be set as well; a null password fails at
                // toCharArray and ends up wrapped in PeRuntimeException.
                InputStream tsIn = getResource(this.trustedCertKeyStore).getInputStream();
                try {
                    trustedCert.load( tsIn, 
                            this.trustedCertKeyStorePassword.toCharArray() );
                } finally {
                    tsIn.close();
                }
            }
            
            KeyManagerFactory kmf = KeyManagerFactory.getInstance( algorithm );
            // The key password, not the store password, unlocks the private keys used to
            // authenticate this client to a server that requests a certificate.
            kmf.init( ks, this.keyPassword.toCharArray() );
            KeyManager[] km = kmf.getKeyManagers();
            
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init( trustedCert );
            TrustManager[] tm = tmf.getTrustManagers();
            
            sslc = SSLContext.getInstance(protocol); 
            // A null SecureRandom makes the context fall back to the default implementation.
            sslc.init( km, tm, null);
        }catch(Exception e) {
            log.error("initialize SSL error.", e);
            if ( e instanceof PeRuntimeException ) {
                // An existing PeRuntimeException is rethrown as is; any other exception is logged
                // and wrapped under initialize_SSL_error, so callers see one unchecked type.
                throw (PeRuntimeException)e;
            }else {
                throw new PeRuntimeException( "initialize_SSL_error", e );
            }
        }
        // sslc cannot be null here, because every path that skips init throws.
        return sslc.getSocketFactory();
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
        // Overwrites keyPassword as well, so a distinct key password must be set after this call,
        // not before.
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
