/*
 * Builds an SSL server socket factory from a key store and an optional trust store, each located
 * through the inherited DefaultResourceLoader. getServerSocketFactory first obtains the key store;
 * for type PKCS11 it goes through ProviderFactory instead of reading a file. It then picks the
 * trust store and turns both stores into key and trust managers using one algorithm name. These
 * initialise a new SSLContext on each call. setKeyStorePassword also overwrites the key password,
 * so a different key password must be set after it.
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
    
    /**
     * Passed to KeyStore.getInstance. Only the exact, case-sensitive value PKCS11 selects the
     * provider branch below.
     */
    private String keyStoreType = "JKS";
    
    private String keyStorePassword = "";
    
    /**
     * Unlocks the private key entries. It starts empty and is reset to the store password whenever
     * setKeyStorePassword runs.
     */
    private String keyPassword = "";
    
    private String algorithm = "SunX509";
    
    private String protocol = "TLS";
    
    private String trustedCertKeyStore;
    
    private String trustedCertKeyStorePassword;
    
    public ServerSocketFactory getServerSocketFactory() {
        SSLContext sslc = null;
        try {
            KeyStore ks;
            // For PKCS11, keyStorePath is handed to ProviderFactory.getProvider rather than opened
            // as a resource, and the store is loaded from a null stream using only the password.
            if (this.keyStoreType.equals("PKCS11")) {
                ProviderFactory.getProvider(this.keyStorePath);
                ks = KeyStore.getInstance(this.keyStoreType);
                ks.load(null, this.keyStorePassword.toCharArray());
            }else {
                ks = KeyStore.getInstance(this.keyStoreType);
                InputStream in = getResource(this.keyStorePath).getInputStream();
                try {
                    ks.load( in, this.keyStorePassword.toCharArray() );
                } finally {
                    // Closing in finally releases the resource stream even when load throws on a
                    // wrong password or an unreadable file.
                    in.close();
                }
            }
            KeyStore trustedCert;
            // With no trust store configured, the key store itself acts as the trust store.
            if ( this.trustedCertKeyStore == null ) {
                trustedCert = ks;
            }else {
                // A separate trust store is always read as JKS, whatever keyStoreType says, and
                // needs trustedCertKeyStorePassword to be non-null.
                trustedCert = KeyStore.getInstance( "JKS" );
                InputStream in = getResource(this.trustedCertKeyStore).getInputStream();
                try {
                    trustedCert.load( in, this.trustedCertKeyStorePassword.toCharArray() );
                } finally {
                    in.close();
                }
            }
            
            KeyManagerFactory kmf = KeyManagerFactory.getInstance( algorithm );
            // This uses keyPassword, not keyStorePassword; the two differ only if setKeyPassword
            // was called after setKeyStorePassword.
            kmf.init( ks, this.keyPassword.toCharArray() );
            KeyManager[] km = kmf.getKeyManagers();
            
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init( trustedCert );
            TrustManager[] tm = tmf.getTrustManagers();
            
            sslc = SSLContext.getInstance(protocol); 
            // Key managers present this server's certificate and trust managers judge peer
            // certificates; a null SecureRandom means the default is used.
            sslc.init( km, tm, null);
        }catch(Exception e) {
            log.error("initialize SSL error.", e);
            // Checked and runtime failures alike reach the caller as PeRuntimeException after
            // being logged, and an existing PeRuntimeException is not wrapped a second time.
            if ( e instanceof PeRuntimeException ) {
                throw (PeRuntimeException)e;
            }else {
                throw new PeRuntimeException( "initialize_SSL_error", e );
            }
        }
        return sslc.getServerSocketFactory();
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
        // Copying the value here lets a store whose keys share the store password need only this
        // setter. Example: setKeyStorePassword("a") followed by setKeyPassword("b") leaves the key
        // password "b", while the reverse order leaves it "a".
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
