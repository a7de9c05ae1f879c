/*
 * Opens and holds one MQ queue manager connection per thread, built from optional client settings
 * when a thread first asks for it. Queue calls getQueueManager() to open queues, and close()
 * disconnects the current thread's connection so its next request reconnects. afterPropertiesSet
 * only requires the queue manager name; every other setting is sent to MQ only if it was set.
 */
package com.melvitix.pe.service.comm.mq;

import com.melvitix.pe.core.PeRuntimeException;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class QueueManager implements InitializingBean{
	
	private String ccsid;
	private String hostName;
	private String port;
	private String channel;
	private String userId;
	private String password;
	private String connectOptions;
	private String queueManagerName;
	private Log log = LogFactory.getLog(this.getClass());
	/**
	 * Each thread gets its own MQQueueManager, so a connection is used only by the thread that
	 * made it.
	 */
	private ThreadLocal managerHolder = new ThreadLocal(); 
	
	/**
	 * Builds a property table holding only the settings that were set and connects once per
	 * thread, returning the cached connection after that.
	 */
	public MQQueueManager getQueueManager() throws MQException {
    	
    	try{
    		MQQueueManager manager = (MQQueueManager)managerHolder.get();
    		if(manager == null){
				Hashtable property = new Hashtable();
				// ccsid, port and connectOptions are parsed as integers, so a non-numeric value
				// throws NumberFormatException, which escapes without the error log below.
				if(ccsid != null)
					property.put("CCSID", new Integer(ccsid));
				if(hostName != null)
					property.put("hostname", hostName);
				if(port != null)
					property.put("port",new Integer(port));
				if(channel != null)
					property.put("channel", channel);
				if(connectOptions != null)
					property.put("connectOptions",new Integer(connectOptions));
				if(userId != null)
					property.put("userID", userId);
				if(password != null)
					property.put("password", password);
				manager = new MQQueueManager(queueManagerName,property); 
				managerHolder.set(manager); 
    		}
    		return manager;
    	}catch(MQException ex){
    		log.error("cannot initialize queue manager",ex);
    		throw ex;
    	}
    		
    }
	
	/**
	 * Clears the slot before disconnecting, so a failed disconnect is only logged and the next
	 * call still reconnects.
	 */
	public void close(){
		MQQueueManager manager = (MQQueueManager)managerHolder.get();
		if(manager != null){
			managerHolder.set(null);
			try{
				manager.disconnect();
			}catch(MQException ex){
				log.error(new StringBuffer("disconnect:").append(ex).toString());
			}
		}
	}


	public void afterPropertiesSet() throws Exception {
		if(queueManagerName == null)
			throw new PeRuntimeException("queueManagerName_is_null");
	}
	

	public void setQueueManagerName(String queueManagerName) {
		this.queueManagerName = queueManagerName;
	}
	
	public void setCcsid(String ccsid) {
		this.ccsid = ccsid;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setConnectOptions(String connectOptions) {
		this.connectOptions = connectOptions;
	}
}
