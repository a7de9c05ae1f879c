/*
 * Works like CsiiWTCTransportBean, with the same JNDI lookup, conversational methods and
 * FILEEOF-delimited file transfer. Its tpcall first writes the raw input to /tmp/dump01.txt and
 * the TypedCArray contents to /tmp/dump02.txt, overwriting both on each call, and prints their
 * lengths to standard error. tpcall and tpconnect keep the connection they obtained in a local, so
 * error paths terminate only that connection. tpdisconnect terminates the connection even if
 * tpdiscon throws.
 */
package com.melvitix.pe.service.comm.tuxedo.wtc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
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

public class CsiiWTCTransportDebugBean implements SessionBean {

	private SessionContext sessionContext;
  /**
   * These fields are transient, so ejbActivate repeats the JNDI lookup. connection and
   * conversation hold the dialogue between tpconnect and tpdisconnect, and tpcall also reuses the
   * connection field.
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
    * Call a TUXEDO service, dumping the request to files first
    *
    * @param serviceName the name of the TUXEDO service to be called
    * @param inputBuffer the data to be sent to the service
    * @return the reply message from TUXEDO
    * @throws WTCException if the call to TUXEDO fails
    */
	public byte[] tpcall(String serviceName, byte[] inputBuffer) throws WTCException
  {
    Reply reply = null;
    // Set only once this call has obtained a connection, so the catch blocks never terminate a
    // connection left in the field by an earlier conversation.
    TuxedoConnection callConnection = null;
    try
    {
     System.err.println("dumpin:"+inputBuffer.length);
     // An IOException while writing either dump falls into the generic catch and becomes a
     // WTCException. This happens before any connection exists, so callConnection is still null.
     FileOutputStream fs=new FileOutputStream("/tmp/dump01.txt");
     try {
       fs.write(inputBuffer);
       fs.flush();
     } finally {
       fs.close();
     }
		 	connection = connectionFactory.getTuxedoConnection();
		 	callConnection = connection;

      TypedCArray inputCArray = new TypedCArray(inputBuffer.length);
      System.arraycopy(inputBuffer, 0, inputCArray.carray, 0, inputBuffer.length);      
		 	inputCArray.setSendSize(inputBuffer.length);      
      System.err.println("dump:"+inputCArray.carray.length);
      FileOutputStream fs2=new FileOutputStream("/tmp/dump02.txt");
      try {
        fs2.write(inputCArray.carray);
        fs2.flush();
      } finally {
        fs2.close();
      }
      reply = connection.tpcall( serviceName, inputCArray, 0);
    }
    catch (TPReplyException e)
    {
		  logError("tpcall threw TPReplyExcption ", e);

			Object returnTB = e.getExceptionReply().getReplyBuffer();

			this.log("An error occured in the service.  The data returned with the error is " + returnTB.toString());

			if (callConnection != null) callConnection.tpterm();
			throw new WTCException(e.getMessage());
    }
    catch (TPException e)
    {
		  logError("tpcall threw TPException ", e);
      if (callConnection != null) callConnection.tpterm();
      throw new WTCException(e.getMessage());
    }
    catch (Exception e)
    {        
			logError("tpcall threw exception: ", e);
      if (callConnection != null) callConnection.tpterm();
      throw new WTCException(e.getMessage());
    }
    this.log("tpcall successfull!");
    TypedCArray outputCArray = (TypedCArray) reply.getReplyBuffer();
    // Terminated only after the reply buffer has been read; the failure paths terminate it in the
    // catch blocks instead.
    connection.tpterm();
    return outputCArray.carray;
  }
  
  
  
  public void tpconnect(String serviceName, byte[] inputBuffer, int flags) throws WTCException
  {
		ByteArrayOutputStream bsin = new ByteArrayOutputStream();
    // Local copy of the connection obtained here, so a failure terminates exactly this connection.
    TuxedoConnection obtained = null;

    try
    {
	 		connection = connectionFactory.getTuxedoConnection();
	 		obtained = connection;
      TypedCArray inputCArray = new TypedCArray( inputBuffer.length);
      System.arraycopy( inputBuffer, 0, inputCArray.carray, 0, inputBuffer.length);
      inputCArray.setSendSize(inputBuffer.length);
      
      conversation =  connection.tpconnect(serviceName, inputCArray,flags );      
    }
    catch (TPException e)
    {
			logError("tpconnect threw exception: ", e);
      if (obtained != null) obtained.tpterm();
      
      throw new WTCException(e.getMessage());
    }
  }

  public byte[] tprecv(int flags)throws WTCException
  {
     try
     {       
     		// Requires a prior tpconnect on this instance, and the reply must be a TypedCArray.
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
     	// Sent with the chunk's exact length as the send size.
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
      // The inner finally terminates the connection whether or not tpdiscon succeeds. A
      // TPException from either step becomes a WTCException.
      try {
        conversation.tpdiscon();
      } finally {
        connection.tpterm();
      }
    }
    catch (TPException e)
    {
			logError("tpsend threw exception: ", e);
      throw new WTCException(e.getMessage());
    }
  }
  
  public byte[] fileRecv(final String service,final byte[] input)throws WTCException{

  	ByteArrayOutputStream lastbuf =new ByteArrayOutputStream();
  	
  	// This call sits outside the try because a failed tpconnect throws before any conversation
  	// exists, so there is nothing for abortConversation to close.
  	this.tpconnect(service,input,4096);
  	
	  // receive chunks until the "FILEEOF" marker arrives
	  try {
	  for(;;){
	  	byte[] recv=this.tprecv(0);
	  	this.log("rcvlen:"+ recv.length);
	  	// A 7-byte FILEEOF message ends the transfer and is not appended. For example, 300 + 300 +
	  	// 50 bytes followed by FILEEOF return 650 bytes.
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
	  	// Releases the conversation and connection before the original error propagates.
	  	this.abortConversation();
	  	throw e;
	  }
	  this.tpdisconnect();
	
	  return lastbuf.toByteArray();
  	
  }

  public byte[] fileSend(final String service,final byte[] fileContent)throws WTCException{
 
  	// Needs at least 6 bytes of fileContent; shorter input fails at the header copy before
  	// tpconnect.
  	ByteArrayInputStream lastbuf =new ByteArrayInputStream(fileContent,6,fileContent.length-6);
  	
  	byte[] recv=null;

  	// the first 6 bytes are sent as the connect header, the rest in 500-byte chunks
  	byte[] header =new byte[6];
  	System.arraycopy(fileContent,0,header,0,6);
  	
  	this.tpconnect(service,header,2048);
  	try {
  	// A 1106-byte fileContent sends a 6-byte header, then body chunks of 500, 500 and 100.
  	// available stays positive until the stream is drained, so read never returns -1 inside this
  	// loop.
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
  	
		// After the marker, exactly one reply is read, and its bytes are the method's result.
		this.tpsend("FILEEOF".getBytes(),4096);
		
		this.log("sendover");		
		recv = this.tprecv(0);
  	} catch (WTCException e) {
  		this.abortConversation();
  		throw e;
  	}
		
		this.log("recv over");
  	this.tpdisconnect();
	
  	return recv;
  }  
  
  
  private void abortConversation() {
    // The disconnect failure is logged with its stack trace and then swallowed, leaving the
    // caller's original exception to be rethrown.
    try {
      this.tpdisconnect();
    } catch (WTCException e) {
      logError("tpdisconnect threw exception: ", e);
    }
  }

  /**
   * Writes plain messages to standard error, as the dump-length prints in tpcall do.
   */
  private void log(String mess){
  	System.err.println(mess);
  }
	

}
