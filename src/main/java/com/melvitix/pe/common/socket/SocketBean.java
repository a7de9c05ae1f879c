/*
 * Holds connection settings for one remote endpoint and creates configured client sockets from
 * them for subclasses. createSocket chooses between two strategies. One connects directly through
 * the factory; the other creates an unconnected socket, optionally binds it, and connects with a
 * timeout. Both retry on SocketException, then apply buffer, timeout, linger, keep-alive, no-delay
 * and SSL mode settings. The SocketFactory is resolved lazily from the injected provider on the
 * first creation and reused afterwards.
 */
package com.melvitix.pe.common.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketBean implements SocketFactoryProviderAware {

    protected Log log = LogFactory.getLog( getClass() );
    
    private String host;

    private int port;
    
    private String localHost;
    
    private int localPort;

    /**
     * Default receive and send buffer sizes of 8192 bytes are applied to every socket created.
     */
    private int receiveBufferSize = 8192;
    
    private int sendBufferSize = 8192;
    
    /**
     * Read timeout passed to setSoTimeout; 0 means reads block indefinitely.
     */
    private int timeout = 0;
    
    /**
     * -1 leaves SO_LINGER at the platform default; any other value enables linger with that many
     * seconds.
     */
    private int linger = -1;
    
    private boolean keepAlive = false;
    
    private boolean noDelay = false;
    
    private boolean clientAuth = false;
    
    private boolean clientMode = true;
    
    /**
     * Number of retries after the first failed attempt. The default of 10 allows up to 11
     * attempts, and zero or a negative value allows just one.
     */
    private int connectRetryCounter = 10;
    
    /**
     * Connect timeout in milliseconds. Only a positive value selects createSocket1; the default -1
     * uses the plain connect path.
     */
    private int connectedTimeout = -1;

    private SocketFactoryProvider socketFactoryProvider;
    
    /**
     * Cached after the first createSocket call, so a provider set later has no effect on this
     * bean.
     */
    private SocketFactory factory = null;
    
    public void setHost( String host ) {
        this.host = host;
    }
    
    public void setPort( int port ) {
        this.port = port;
    }
    
    public void setLocalHost( String localHost ) {
        this.localHost = localHost;
    }
    
    public void setLocalPort( int localPort ) {
        this.localPort = localPort;
    }

    public void setReceiveBufferSize( int receiveBufferSize ) {
        this.receiveBufferSize = receiveBufferSize;
    }
    
    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }
    
    public void setSendBufferSize( int sendBufferSize ) {
        this.sendBufferSize = sendBufferSize;
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }
    
    public void setTimeout( int timeoutInMilliSeconds ) {
        this.timeout = timeoutInMilliSeconds;
    }

    public void setKeepAlive( boolean keepAlive ) {
        this.keepAlive = keepAlive;
    }

    public void setNoDelay( boolean noDelay ) {
        this.noDelay = noDelay;
    }

    public void setLinger( int linger ) {
        this.linger = linger;
    }

    public void setReuseAddress( boolean reuseAddress ) {
    }

    public void setClientAuth( boolean clientAuth ) {
        this.clientAuth = clientAuth;
    }

    public void setClientMode( boolean clientMode ) {
        this.clientMode = clientMode;
    }

    public void setSocketFactoryProvider( SocketFactoryProvider socketFactoryProvider ) {
        this.socketFactoryProvider = socketFactoryProvider;
    }
    
    // A positive connectedTimeout selects the variant that connects with a timeout.
    protected Socket createSocket() throws IOException {
        if ( this.connectedTimeout > 0 ) {
            return createSocket1();
        }else {
            return createSocket0();
        }
    }
    
    /**
     * Connects through the factory's createSocket(host, port[, local address, local port])
     * overloads, which connect immediately with no connect timeout.
     */
    private Socket createSocket0() throws IOException {
        Socket s = null;
        InetAddress addr = null;
        // A null or empty localHost means no local binding; otherwise the name is resolved here,
        // and an unknown name throws before any connection attempt.
        if (this.localHost != null && this.localHost.length() > 0) {
            addr = InetAddress.getByName(this.localHost);
        }
        
        // The provider is consulted only when the factory is still unset. Without a provider,
        // plain unencrypted sockets come from SocketFactory.getDefault.
        if ( this.factory == null ) {
            if ( socketFactoryProvider == null ) {
                this.factory = SocketFactory.getDefault();
            }else {
                this.factory = this.socketFactoryProvider.getSocketFactory();
            }
        }
        // Example: with connectRetryCounter 3, three failures take retry from 3 to 0, and a fourth
        // failure rethrows that exception.
        int retry = this.connectRetryCounter;
        while ( true ){
            try {
                if ( addr == null ) {
                    s = this.factory.createSocket( this.host, this.port );
                }else {
                    s = this.factory.createSocket( this.host, this.port, addr, this.localPort );
                }
                break;
            }catch( SocketException se ) {
                if ( retry > 0 ) {
                    retry--;
                }else {
                    throw se;
                }
            }
        }
        // Options are set after a successful connect, so they apply to the connected socket only.
        s.setReceiveBufferSize( this.receiveBufferSize );
        s.setSendBufferSize( this.sendBufferSize );
        s.setSoTimeout( this.timeout );
        
        if (this.linger != -1) {
            s.setSoLinger( true, this.linger );
        }
        s.setKeepAlive( this.keepAlive );
        s.setTcpNoDelay( this.noDelay );
        
        // SSL mode is applied only when the provider's factory produced SSLSocket instances.
        // Client authentication is demanded only when the socket acts as the server side of the
        // handshake.
        if ( s instanceof SSLSocket ) {
            SSLSocket ssls = ((SSLSocket)s);
            ssls.setUseClientMode( this.clientMode );
            if ( !this.clientMode ) {
                ssls.setNeedClientAuth( this.clientAuth );
            }
        }
        return s;
    }
        
    /**
     * Unlike createSocket0, this splits creation, optional binding and connecting so that
     * connectedTimeout can bound the connect step.
     */
    private Socket createSocket1() throws IOException {
        Socket s = null;
        InetAddress addr = null;
        if (this.localHost != null && this.localHost.length() > 0) {
            addr = InetAddress.getByName(this.localHost);
        }
        
        if ( this.factory == null ) {
            if ( socketFactoryProvider == null ) {
                this.factory = SocketFactory.getDefault();
            }else {
                this.factory = this.socketFactoryProvider.getSocketFactory();
            }
        }
        int retry = this.connectRetryCounter;
        while ( true ){
            try {
                s = this.factory.createSocket();
                if ( addr != null ) {
                    // Binds to the resolved local address and localPort; a localPort of 0 lets the
                    // system choose a free port.
                    s.bind(new InetSocketAddress(addr.getHostAddress(), this.localPort));
                }
                InetSocketAddress address = new InetSocketAddress(this.host, this.port);
                // A connect that exceeds connectedTimeout raises SocketTimeoutException. That is
                // not a SocketException, so it is not caught here and is not retried.
                s.connect(address, this.connectedTimeout);
                break;
            }catch( SocketException se ) {
                // The failed socket is closed and cleared before the next attempt, because every
                // attempt creates a new unconnected socket.
                if ( s != null ) {
                    try {
                        s.close();
                    }catch( IOException ignore ) {
                    }
                    s = null;
                }
                if ( retry > 0 ) {
                    retry--;
                }else {
                    throw se;
                }
            }
        }
        s.setReceiveBufferSize( this.receiveBufferSize );
        s.setSendBufferSize( this.sendBufferSize );
        s.setSoTimeout( this.timeout );
        
        if (this.linger != -1) {
            s.setSoLinger( true, this.linger );
        }
        s.setKeepAlive( this.keepAlive );
        s.setTcpNoDelay( this.noDelay );
        
        if ( s instanceof SSLSocket ) {
            SSLSocket ssls = ((SSLSocket)s);
            ssls.setUseClientMode( this.clientMode );
            if ( !this.clientMode ) {
                ssls.setNeedClientAuth( this.clientAuth );
            }
        }
        return s;
    }
    
    protected void destroySocket( Socket s ) throws IOException {
        s.close();
    }
    
    public String toString() {
        // Yields (host:port), or (host:port/localHost:localPort) when a local host is configured.
        return "(" + this.host + ":" + this.port 
            + (this.localHost==null || this.localHost.length()==0 ? "" : "/"+localHost+":"+localPort)
            + ")";
    }
    
    public int getConnectRetryCounter() {
        return connectRetryCounter;
    }
    
    public void setConnectRetryCounter( int connectRetryCounter ) {
        this.connectRetryCounter = connectRetryCounter;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setConnectedTimeout(int connectedTimeout) {
        this.connectedTimeout = connectedTimeout;
    }
    
}
