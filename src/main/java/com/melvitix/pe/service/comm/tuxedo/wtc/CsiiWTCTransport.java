/*
 * Remote EJB view of the WTC transport bean. It offers a single request/reply tpcall, the
 * conversational steps tpconnect, tpsend, tprecv and tpdisconnect, and fileRecv and fileSend,
 * which move a whole byte array over one conversation.
 */
package com.melvitix.pe.service.comm.tuxedo.wtc;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CsiiWTCTransport extends EJBObject
{
  public byte [] tpcall(String service, byte [] input) throws RemoteException, WTCException;  
  
  public void tpconnect(String service, byte [] input, int flags  ) throws RemoteException, WTCException;
  
  public byte [] tprecv(int flags) throws RemoteException, WTCException;
  
  public void  tpsend(byte [] input, int flags) throws RemoteException, WTCException;
  
  public void  tpdisconnect() throws RemoteException, WTCException;
  
  public byte[] fileRecv(final String service,final byte[] input) throws RemoteException, WTCException;
  
  public byte[] fileSend(final String service,final byte[] fileContent) throws RemoteException, WTCException;
}
