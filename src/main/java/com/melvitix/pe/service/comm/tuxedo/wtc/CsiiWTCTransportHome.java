package com.melvitix.pe.service.comm.tuxedo.wtc;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * EJBHome for the CsiiWTCTransport Session Bean.
 * 
 */
public interface CsiiWTCTransportHome extends EJBHome
{

    /**
     * Creates a new EJBObject for a new session.
     * 
     */
    public CsiiWTCTransport create () throws CreateException, RemoteException;
}
