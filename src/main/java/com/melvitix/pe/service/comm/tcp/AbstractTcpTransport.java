/*
 * Base for TCP request and reply transports: submit writes the request bytes and hands the
 * response stream to the subclass's readStream. Without keep-alive each call uses its own socket
 * from createSocket and destroys it afterwards. With keep-alive, calls are serialized on one saved
 * socket, which is replaced when it has been idle longer than idleTime or is no longer connected.
 * Every failure reaches the caller as a CommunicationException.
 */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.common.socket.SocketBean;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractTcpTransport  extends SocketBean implements Transport{
	protected Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * The socket shared by keep-alive calls; it is changed only inside the synchronized
	 * submitKeepAlive.
	 */
	protected Socket savedSocket = null;
	
	/**
	 * Starts at 0, so the first keep-alive call always counts as idle and creates a socket.
	 */
	private long lastAccessTime = 0L;
	
	/**
	 * Milliseconds an unused keep-alive socket is kept; 4000 by default.
	 */
	private long idleTime = 4000L;
	
	/**
	 * data must be a byte[]; any other type causes a ClassCastException, which is wrapped like
	 * every other failure.
	 */
	public final Object submit(Object data) throws CommunicationException{
		try{
			if(isKeepAlive()){
				return submitKeepAlive(data);
			}
			else{
				Socket client = createSocket();
		        try {
		        	OutputStream os = client.getOutputStream();
		        	writeStream(os, (byte[])data);
		        	return readStream(client.getInputStream());
		        }finally{
		        	destroySocket(client);
		        }
			}
		}
		catch(Exception ex){
			log.error(this.getClass().getName() + ".submit",ex);
			if(ex instanceof CommunicationException)
				throw (CommunicationException)ex;
			else
				throw new CommunicationException(this.getClass().getName() + ".submit",ex);
		}	
	}	
	
	// reuses one socket, recreating it after idleTime or when it is no longer usable
	private final synchronized Object submitKeepAlive(Object data) throws CommunicationException{
		try{
			// Example: idleTime 4000 and a last success 5000 ms ago give 5000 > 4000, so the old
			// socket is closed and replaced.
			if(System.currentTimeMillis() - lastAccessTime > idleTime){
				try{
					if(savedSocket != null)
						savedSocket.close();
				}catch(Exception ex){				
				}
				savedSocket = null;
			}
			if(savedSocket == null){
				log.info("Create a keep alive socket");
				savedSocket = createSocket();
			}
			// Covers a socket that was closed or never connected after creation.
			if(!savedSocket.isConnected() || 
					savedSocket.isClosed()){
				log.info("Recreate a keep alive socket");
				try{
					savedSocket.close();
				}catch(Exception ex){}
				savedSocket = createSocket();
			}
			try{
				OutputStream os = savedSocket.getOutputStream();
		        writeStream(os, (byte[])data);
		        Object o = readStream(savedSocket.getInputStream());
		        // Updated only after a full exchange succeeds, so a failed call does not extend
		        // the idle window.
		        lastAccessTime = System.currentTimeMillis();
		        return o;
			}catch(Exception ex){
				try{
					savedSocket.close();
				}catch(Exception e){}
				savedSocket = null;
				throw ex;
			}
		}
		catch(Exception ex){
			log.error(this.getClass().getName() + ".submit",ex);
			if(ex instanceof CommunicationException)
				throw (CommunicationException)ex;
			else
				throw new CommunicationException(this.getClass().getName() + ".submit",ex);
		}	
	}
	
	/**
	 * Reads and returns the response from the socket input stream.
	 */
	protected abstract Object readStream(InputStream is) throws CommunicationException,IOException;

	// Writes the request as it is; a transport with its own framing overrides this.
	protected void writeStream(OutputStream os, byte[] sndBuffer) throws IOException {
		os.write(sndBuffer);
		os.flush();
	}
	
	
	/**
	 * Milliseconds after which an unused keep-alive socket is replaced.
	 */
	public void setIdleTime(long l) {
		idleTime = l;
	}
}
