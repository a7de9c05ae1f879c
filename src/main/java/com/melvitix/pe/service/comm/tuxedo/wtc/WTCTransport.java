/*
 * Connects the Transport interface to a remote EJB found through WebLogic JNDI. submit passes the
 * configured service name and the request bytes to callService. callService gets the home from
 * lookupHome, creates a bean from it, makes one remote call and then removes the bean. The home is
 * shared state guarded by lock: afterPropertiesSet resolves it first, each call reuses it, and a
 * failed bean creation resets it to null so the next call looks it up again. fileRecv and fileSend
 * follow the same create, call and remove path for the bean's methods of those names.
 */
package com.melvitix.pe.service.comm.tuxedo.wtc;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class WTCTransport implements Transport, InitializingBean {

    protected Log log = LogFactory.getLog(this.getClass());
    /**
     * JNDI name used by lookupHome; changing it has no effect while a home is already cached.
     */
    private String jndiName = "CsiiWTCTransport";

    /**
     * Provider URL for the initial context; when null, createContext leaves PROVIDER_URL unset.
     */
    private String url;

    /**
     * Cached home shared by all calls, written only while holding lock; null until a lookup
     * succeeds and again after a bean creation fails.
     */
    private CsiiWTCTransportHome home;

    private String serviceName;
    /**
     * Monitor that serialises lookups and resets of home, so concurrent first calls perform one
     * lookup and the others reuse its result.
     */
    private Object lock = new Object();
    /** lazily resolved classes used for narrowing **/
    private static Class cachedHomeClass;
    /**
     * Static, so all instances share these; Class.forName fills each one on first use and later
     * calls reuse it.
     */
    private static Class cachedTransportClass;

    public WTCTransport() throws NamingException {

    }

    /**
     * A null home means the lookup failed, and it becomes a CreateException before any create is
     * tried. Any Exception from create or the cast clears the cached home so the next call
     * resolves it afresh, and is then reported as a CreateException.
     */
    private byte[] callService(String serviceName, byte[] data)
            throws CreateException, RemoteException, RemoveException,
            WTCException {
        byte[] response = null;

        CsiiWTCTransportHome homeLocal = lookupHome();
        if (homeLocal == null) {
            throw new CreateException("cannot_create_ejb_home");
        }
        CsiiWTCTransport transport;
        try {
            CsiiWTCTransport remote = homeLocal.create();
            Class cachedClass = WTCTransport.cachedTransportClass;
            if (cachedClass == null) {
                try {
                    cachedClass = Class
                            .forName("com.melvitix.pe.service.comm.tuxedo.wtc.CsiiWTCTransport");
                } catch (ClassNotFoundException e) {
                    // NoClassDefFoundError is an Error, not an Exception, so it escapes the catch
                    // below and the cached home is left in place.
                    throw new NoClassDefFoundError(e.getMessage());
                }
                WTCTransport.cachedTransportClass = cachedClass;
            }

            transport = (CsiiWTCTransport) narrow(remote, cachedClass);
        } catch (Exception ex) {
            // if we cant create the instance, invalidated the cached EJB home.
            // this way the next call will start with a fresh home.
            synchronized (lock) {
                home = null;
            }
            throw new CreateException("cannot_create_ejb");
        }
        try {
            // remove runs in finally so the bean is released even when tpcall throws; if remove
            // itself throws, that exception replaces the one from tpcall.
            response = transport.tpcall(serviceName, data);
        } finally {
            transport.remove();
        }
        return response;
    }

    /**
     * Same create, cast, call and remove sequence as callService, but invokes the bean's fileRecv;
     * it is public, so callers use it directly rather than through submit.
     */
    public byte[] fileRecv(String serviceName, byte[] data)
            throws CreateException, RemoteException, RemoveException,
            WTCException {
        byte[] response = null;

        CsiiWTCTransportHome localhome = lookupHome();
        if (localhome == null) {
            throw new CreateException("cannot_create_ejb_home");
        }
        CsiiWTCTransport transport;
        try {
            CsiiWTCTransport remote = localhome.create();
            Class cachedClass = WTCTransport.cachedTransportClass;
            if (cachedClass == null) {
                try {
                    cachedClass = Class
                            .forName("com.melvitix.pe.service.comm.tuxedo.wtc.CsiiWTCTransport");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                WTCTransport.cachedTransportClass = cachedClass;
            }

            transport = (CsiiWTCTransport) narrow(remote, cachedClass);
        } catch (Exception ex) {
            // if we cant create the instance, invalidated the cached EJB home.
            // this way the next call will start with a fresh home.
            synchronized (lock) {
                home = null;
            }
            throw new CreateException("cannot_create_ejb");
        }
        try {
            response = transport.fileRecv(serviceName, data);
        } finally {
            transport.remove();
        }
        return response;
    }

    /**
     * Same sequence as fileRecv, invoking the bean's fileSend.
     */
    public byte[] fileSend(String serviceName, byte[] data)
            throws CreateException, RemoteException, RemoveException,
            WTCException {
        byte[] response = null;

        CsiiWTCTransportHome localhome = lookupHome();
        if (localhome == null) {
            throw new CreateException("cannot_create_ejb_home");
        }
        CsiiWTCTransport transport;
        try {
            CsiiWTCTransport remote = localhome.create();
            Class cachedClass = WTCTransport.cachedTransportClass;
            if (cachedClass == null) {
                try {
                    cachedClass = Class
                            .forName("com.melvitix.pe.service.comm.tuxedo.wtc.CsiiWTCTransport");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                WTCTransport.cachedTransportClass = cachedClass;
            }

            transport = (CsiiWTCTransport) narrow(remote, cachedClass);
        } catch (Exception ex) {
            // if we cant create the instance, invalidated the cached EJB home.
            // this way the next call will start with a fresh home.
            synchronized (lock) {
                home = null;
            }
            throw new CreateException("cannot_create_ejb");
        }
        try {
            response = transport.fileSend(serviceName, data);
        } finally {
            transport.remove();
        }
        return response;
    }

    /**
     * Class.cast throws ClassCastException when o is not an instance of c and returns null for a
     * null o.
     */
    private Object narrow(Object o, Class c) {
        // javax.rmi.PortableRemoteObject (CORBA) is gone from the JDK; WebLogic stubs need only a cast
        return c.cast(o);
    }

    /**
     * Returns the cached home, or resolves it while holding lock. Any Exception from context
     * creation, lookup or the cast is logged and turned into a null return, which callers map to
     * CreateException; because home stays null, the next call tries again.
     */
    private CsiiWTCTransportHome lookupHome() {
        synchronized (lock) {
            if (home != null) {
                return home;
            }

            try {
                Context ctx = createContext();
                Object ref = ctx.lookup(jndiName);
                Class cachedClass = WTCTransport.cachedHomeClass;
                if (cachedClass == null) {
                    try {
                        cachedClass = Class
                                .forName("com.melvitix.pe.service.comm.tuxedo.wtc.CsiiWTCTransportHome");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                    WTCTransport.cachedHomeClass = cachedClass;
                }
                home = (CsiiWTCTransportHome) narrow(ref, cachedClass);
                return home;
            } catch (Exception e) {
                log.error("The client was unable to lookup the EJBHome.  Please make sure ");
                log.error("that you have deployed the ejb with the JNDI name "
                        + jndiName + " on the WebLogic server at " + url);
            }

            // act as a handler here, so don't throw the exception
            return null;
        }
    }

    /**
     * Builds a new WebLogic initial context for each lookup; nothing here is cached. A
     * NamingException is logged at debug level and rethrown.
     */
    private Context createContext() throws NamingException {
        try {
            Properties props = new Properties();
            props.put(Context.INITIAL_CONTEXT_FACTORY,
                    "weblogic.jndi.WLInitialContextFactory");

            if (url != null) {
                log.warn("using url:" + url);
                props.put(Context.PROVIDER_URL, url);
            } else {
                log.warn("using local WTC EJB");
            }
            return new InitialContext(props);
        } catch (NamingException ne) {
            logDebug("We were unable to get a connection to the WebLogic server at "
                    + url);
            logDebug("Please make sure that the server is running.");
            throw ne;
        }
    }

    private void logDebug(String message) {
        log.debug(message);
    }

    /**
     * data must be a byte array; a ClassCastException or any failure from callService is wrapped
     * in CommunicationException. The service name comes from setServiceName and is passed on as it
     * is, even when null.
     */
    public Object submit(Object data) throws CommunicationException {
        try {
            return this.callService(serviceName, (byte[]) data);
        } catch (Exception ex) {
            throw new CommunicationException("WTCTransport", ex);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Resolves the home eagerly at startup; a lookup failure only logs and leaves home null, so
     * startup goes on and the first call retries.
     */
    public void afterPropertiesSet() throws Exception {
        this.lookupHome();
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }
}
