/*
 * Provides a context whose transaction id goes to AbstractContext, with an optional
 * TransactionConfig and ClientInfo picked by the constructor used. Session and request attribute
 * lookups and the session id always return null, and the locale is the JVM default. getDataMap
 * returns a new HashMap filled from the superclass map, so puts on the result do not reach the
 * context's own map.
 */
package com.melvitix.pe.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ContextImpl extends AbstractContext {
    private ClientInfo clientInfo;
   private TransactionConfig transactionConfig;
   
   public ContextImpl(){
       super(null);
   }
   
   public ContextImpl(String transactionId){
    	super(transactionId);
    }
    
    public ContextImpl(String transactionId,TransactionConfig transactionConfig){
    	super(transactionId);
        this.transactionConfig=transactionConfig;
    }
    
    public ContextImpl(String transactionId,ClientInfo client){
    	super(transactionId);
        this.clientInfo=client;
    }

    public ContextImpl(String transactionId,TransactionConfig transactionConfig,ClientInfo client){
    	super(transactionId);
        this.transactionConfig=transactionConfig;
        this.clientInfo=client;
    }
       
    /**
     * Creates and keeps a default client info on the first call when none was supplied, so later
     * calls return that same instance; after setClientInfo(null) the next call creates a new
     * default.
     */
    public ClientInfo getClientInfo() {
        if(clientInfo == null){
            clientInfo = new ClientInfoImpl("INNER","localhost","PE");
        }
        return clientInfo;
    }

    public TransactionConfig getTransactionConfig() {
        return transactionConfig;
    }
    
    public Object getSessionAttribute(String key) {
        return null;
    }

    public Object getRequestAttribute(String key) {
        return null;
    }
    
    public Locale getLocale(){
        return Locale.getDefault();
    }
    
    public String getSessionId(){
        return null;
    }
    
    public Map getDataMap(){
        return new HashMap(super.getDataMap());
    }
    
    public void setClientInfo(ClientInfo clientsession){
    	this.clientInfo = clientsession;
    }
}
