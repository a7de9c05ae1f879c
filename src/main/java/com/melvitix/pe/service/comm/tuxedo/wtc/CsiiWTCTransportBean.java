/*
 * Session bean that reaches Tuxedo through WebLogic WTC, taking a TuxedoConnectionFactory from
 * JNDI on creation and activation. tpcall is self-contained: it opens a connection, sends the
 * bytes as a TypedCArray and terminates the connection before returning the reply bytes. The
 * conversational methods share the connection and conversation fields, so one instance must see
 * tpconnect, then any tpsend or tprecv, then tpdisconnect. fileRecv and fileSend drive that
 * sequence themselves and mark the end of a transfer with the 7-byte message FILEEOF.
 */
package com.melvitix.pe.service.comm.tuxedo.wtc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import weblogic.wtc.gwt.TuxedoConnection;
import weblogic.wtc.gwt.TuxedoConnectionFactory;
import weblogic.wtc.jatmi.Conversation;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.TypedString;

public class CsiiWTCTransportBean implements SessionBean {

	private SessionContext sessionContext;
  /**
   * These fields are transient, so ejbActivate looks the factory up again. connection and
   * conversation carry the open dialogue from tpconnect to tpdisconnect.
   */
  private transient TuxedoConnectionFactory connectionFactory;
  private transient TuxedoConnection connection;
  private transient Conversation conversation;

	public SessionContext getSessionContext() {
		return sessionContext;
	}

	public void setSessionContext(SessionContext sc) {
		sessionContext = sc;
	}

	public void ejbCreate() throws CreateException {

		this.log("ejbCreate");

		// 获得本地上下文
		InitialContext jndiContext;

		try {
			jndiContext = new InitialContext();
			connectionFactory = (TuxedoConnectionFactory) jndiContext
					.lookup("tuxedo.services.TuxedoConnection");

		} catch (NamingException e) {
			// Here a failed lookup aborts creation, whereas ejbActivate only logs it.
			throw new CreateException("Could not get TuxedoConnectionFactory : " + e);

		}
	}
	
	public void logError(String string, Exception e)
	{
		System.err.println(string);
		e.printStackTrace();
	}

	public void ejbActivate() {

		this.log("ejbActivate");

		// 获得本地上下文
		InitialContext jndiContext;

		try {
			jndiContext = new InitialContext();

			connectionFactory = (TuxedoConnectionFactory) jndiContext.lookup("tuxedo.services.TuxedoConnection");

		} catch (NamingException e) {
			logError("Activate failed:", e);
		}
	}

	public void ejbPassivate() {
		this.log("ejbPassivate");
	}
	
	public void ejbRemove() {
		this.log("ejbRemove");
	}
	
	
  /**
    * Call a TUXEDO service
    *
    * @param serviceName the name of the TUXEDO service to be called
    * @param inputBuffer the data to be sent to the service
    * @return the reply message from TUXEDO
    * @throws WTCException if the call to TUXEDO fails
    */
	public byte[] tpcall(String serviceName, byte[] inputBuffer) throws WTCException
  {
    Reply reply = null;
    connection = null;
    try
    {
		 	connection = connectionFactory.getTuxedoConnection();

      // The input is copied into a TypedCArray of the same length, and setSendSize fixes the
      // transmitted length, so a 20-byte input goes out as exactly 20 bytes.
      TypedCArray inputCArray = new TypedCArray(inputBuffer.length);
      System.arraycopy(inputBuffer, 0, inputCArray.carray, 0, inputBuffer.length);      
		 	inputCArray.setSendSize(inputBuffer.length);      
      reply = connection.tpcall( serviceName, inputCArray, 0);
    }
    catch (TPReplyException e)
    {
		  logError("tpcall threw TPReplyExcption ", e);

			// The error reply may be absent. Its buffer is only logged, and the caller receives
			// only the exception message.
			Object returnTB = e.getExceptionReply() == null ? null : e.getExceptionReply().getReplyBuffer();

			this.log("An error occured in the service.  The data returned with the error is " + returnTB);

			throw new WTCException(e.getMessage());
    }
    catch (TPException e)
    {
		  logError("tpcall threw TPException ", e);
      throw new WTCException(e.getMessage());
    }
    catch (Exception e)
    {        
			logError("tpcall threw exception: ", e);
      throw new WTCException(e.getMessage());
    }
    finally
    {
      // Runs on success and on failure alike, so each call releases the connection it opened.
      if (connection != null)
        connection.tpterm();
    }
    this.log("tpcall successfull!");
    // reply is set here because every failure path above throws. The cast sits outside the try, so
    // a reply that is not a TypedCArray escapes as ClassCastException, not WTCException.
    TypedCArray outputCArray = (TypedCArray) reply.getReplyBuffer();
    return outputCArray.carray;
  }
  
  
  
  public void tpconnect(String serviceName, byte[] inputBuffer, int flags) throws WTCException
  {
		ByteArrayOutputStream bsin = new ByteArrayOutputStream();

    try
    {
	 		connection = null;
	 		connection = connectionFactory.getTuxedoConnection();
      TypedCArray inputCArray = new TypedCArray( inputBuffer.length);
      System.arraycopy( inputBuffer, 0, inputCArray.carray, 0, inputBuffer.length);
      inputCArray.setSendSize(inputBuffer.length);
      
      // On TPException, any connection already obtained is terminated, since no conversation
      // exists yet that tpdisconnect could close.
      conversation =  connection.tpconnect(serviceName, inputCArray,flags );      
    }
    catch (TPException e)
    {
			logError("tpconnect threw exception: ", e);
			if (connection != null)
				connection.tpterm();
      
      throw new WTCException(e.getMessage());
    }
  }

  public byte[] tprecv(int flags)throws WTCException
  {
     try
     {       
     		// Needs a conversation opened by tpconnect on this instance.
     		Reply reply = conversation.tprecv(flags);
     		TypedCArray outputCArray=(TypedCArray)reply.getReplyBuffer();

				return outputCArray.carray;
 		}
    catch (TPException e)
    {
			logError("tprecv threw exception: ", e);
      throw new WTCException(e.getMessage());
    }

	
  }

  public void tpsend(byte[] inputBuffer , int flags)throws WTCException
  {
    try
    {
     	TypedCArray inputCArray = new TypedCArray( inputBuffer.length);
      System.arraycopy( inputBuffer, 0, inputCArray.carray, 0, inputBuffer.length);
      inputCArray.setSendSize(inputBuffer.length);
      
      conversation.tpsend(inputCArray, flags);          
 		}
    catch (TPException e)
    {
			logError("tpsend threw exception: ", e);
      throw new WTCException(e.getMessage());
    }
  }

  public void tpdisconnect() throws WTCException
  {
    try
    {
      conversation.tpdiscon();          
    }
    catch (TPException e)
    {
			logError("tpsend threw exception: ", e);
      throw new WTCException(e.getMessage());
    }
    finally
    {
    	// Terminates the connection even when tpdiscon fails.
    	connection.tpterm();
    }
  }
  
  public byte[] fileRecv(final String service,final byte[] input)throws WTCException{

  	ByteArrayOutputStream lastbuf =new ByteArrayOutputStream();
  	
  	// This call sits outside the try because a failed tpconnect throws before any conversation
  	// exists, so there is nothing to abort.
  	this.tpconnect(service,input,4096);
  	try {
  	
	  // receive chunks until the "FILEEOF" marker arrives
	  for(;;){
	  	byte[] recv=this.tprecv(0);
	  	this.log("rcvlen:"+ recv.length);
	  	// Only a 7-byte message equal to FILEEOF ends the loop, and that message is not kept. For
	  	// example, chunks of 500, 500 and 120 bytes followed by FILEEOF return 1120 bytes.
	  	if ((recv.length == 7 ) && new String(recv).equals("FILEEOF")) {
	  		break;
	  	}
	  
	  	try {
				lastbuf.write(recv);
			} catch (IOException e) {
				e.printStackTrace();
				throw new WTCException(e.getMessage());
			}
  	
	  }
  	
  	} catch (WTCException e) {
  		// Closes the conversation and the connection before the original error propagates.
  		abortConversation();
  		throw e;
  	}
	  this.tpdisconnect();
	
	  return lastbuf.toByteArray();
  	
  }

  public byte[] fileSend(final String service,final byte[] fileContent)throws WTCException{
 
  	// fileContent needs at least 6 bytes. With fewer, the header copy below throws
  	// ArrayIndexOutOfBoundsException before tpconnect is reached.
  	ByteArrayInputStream lastbuf =new ByteArrayInputStream(fileContent,6,fileContent.length-6);
  	
  	byte[] recv=null;

  	// the first 6 bytes are sent as the connect header, the rest in 500-byte chunks
  	byte[] header =new byte[6];
  	System.arraycopy(fileContent,0,header,0,6);
  	
  	this.tpconnect(service,header,2048);
  	try {
  	// A 1206-byte fileContent leaves a 1200-byte body, sent as chunks of 500, 500 and 200. Because
  	// available is positive, read returns at least 1, and the exact-size copy keeps the
  	// TypedCArray length equal to that count.
  	while(lastbuf.available() >0 ){
  		byte[]  buf=new byte[500];
  		int len;
			try {
				len = lastbuf.read(buf);
			} catch (IOException e) {
				e.printStackTrace();
				throw new WTCException(e.getMessage());
			}
  		byte[] sendbuf = new byte[len];
  		System.arraycopy(buf,0,sendbuf,0,len);
  		this.tpsend(sendbuf,0);
  		this.log("send:"+len);
  	}
  	
		// After the marker, sent with flags 4096, exactly one reply is received and returned.
		this.tpsend("FILEEOF".getBytes(),4096);
		
		this.log("sendover");		
		recv = this.tprecv(0);
		
  	} catch (WTCException e) {
  		abortConversation();
  		throw e;
  	}
		this.log("recv over");
  	this.tpdisconnect();
	
  	return recv;
  }  
  
  
  /**
   * Swallows a disconnect failure so the caller rethrows the transfer error instead.
   */
  private void abortConversation() {
  	try {
  		this.tpdisconnect();
  	} catch (WTCException e) {
  		this.log("tpdisconnect threw exception: " + e.getMessage());
  	}
  }

  private void log(String mess){
  	System.err.println(mess);
  }
	

}
