/*
 * Copies per-transaction diagnostic values into the SLF4J MDC: preChain fills it from the Context
 * and postChain clears it through cleanUp. MDC values are bound to the current thread, so preChain
 * and postChain must run on the same thread, and the clear keeps values from carrying into the
 * next request handled by that thread. The static block checks that org.slf4j.MDC loads and caches
 * the host name. setLoggingFields chooses extra context data names to copy.
 */
package com.melvitix.pe.core;

import com.melvitix.pe.common.util.CsiiUtils;

import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.MDC;

public class LoggingInterceptor 
{
	private static int count = 0;
	
	static boolean hasSlf4j = false;
	static{
		// ip is assigned only after hasSlf4j is set, so a failing host lookup leaves hasSlf4j true
		// and ip null.
		try{
			Class.forName("org.slf4j.MDC");
			hasSlf4j = true;
            ip = getIp();
		}catch(Exception e){}
	}
	
    private Properties fields = null;
    
    private static String ip;
    
    public LoggingInterceptor(){
    }
    
    /**
     * Set the fields to be log.
     * 
     * @param fieldsString
     */
    public void setLoggingFields(String fieldsString){
        // The character class also contains '|', so fields split on newline, carriage return,
        // comma and pipe; "acctNo=account,amount" gives acctNo mapped to account and amount mapped
        // to amount.
        String[] tmpfields = fieldsString.split("[\\n|\\r|,]");
        Properties loggingFields = new Properties();
        for(int i=0; i<tmpfields.length; i++){
            String field = tmpfields[i].trim();
            if( field.length() > 0 ){
                int index = field.indexOf('=');
                if( index == -1 ){
                    // Properties rejects null values; log under the field's own name
                    loggingFields.setProperty(field, field);
                }else{
            		loggingFields.setProperty(field.substring(0, index).trim(), field.substring(index+1).trim());
            	}
            }    
        }
        // Input with no non-blank field leaves any earlier configuration in place.
        if ( loggingFields.size() > 0 )
            this.fields = loggingFields;
    }
    
    private String getSessionId(Context context)
    {
    	// Any Throwable from the context turns into a null session id, so logging setup does not
    	// abort the chain.
    	try{
    		return context.getSessionId();
    	}catch(Throwable t){
    		return null;
    	}
    }
    
    /**
     * Prepare logging information and save to MDC.
     * 
     * @param context
     * @throws PeException
     */
    public void preChain(Context context) throws PeException{
    	if(hasSlf4j){
    		User user =context.getUser();
    		if(user != null) {
    			MDC.put("userId", user.getUniqueId());
    		}
    		MDC.put("sessionId", getSessionId(context));
			MDC.put("transName", context.getTransactionId());
			MDC.put("transId",  getTransId(context));
	
			// Extra fields are copied only when a transaction config exists; each configured name
			// is read from the context data and, when present, stored under its mapped MDC key.
			if(fields != null && context.getTransactionConfig() != null){
				Enumeration en = fields.propertyNames();
				while(en.hasMoreElements()){
					String name = (String) en.nextElement();
					String value = fields.getProperty(name);
					Object v = context.getData(name);
					if(v != null){
						if(value == null) MDC.put(name, v.toString());
						else MDC.put(value, v.toString());
					}
				}
			}
    	}
    }

    /**
     * Delete logging information
     * @param context
     */
    public void postChain(Context context){
        cleanUp();
    }
    
    private String getTransId(Context context)
    {
		// Yields host#timestampMillis#counter, e.g. host1#<millis>#42 for the 42nd call.
		return ip+"#"+context.getTimestamp().getTime()+"#"+inc();
    }
    
    /**
     * Synchronized so concurrent requests get distinct counter values; the int wraps negative
     * after Integer.MAX_VALUE calls.
     */
    private static synchronized int inc()
    {
    	count++;
    	return count;
    }
    
    public static void cleanUp(){
    	if(hasSlf4j){
    		MDC.clear();
    	}
    }

	public static String getIp() {
	    return CsiiUtils.getLocalHostName();
	}
}
