/*
 * Runtime exception built on Spring's NestedRuntimeException that also carries a message key and
 * arguments in an internal MessageSupport. Each constructor stores its message as the key, falling
 * back to pe.error.undefined when the message is null or blank. getDefaultMessage, toString,
 * getMessageKey and getArgs all read that same helper.
 */
package com.melvitix.pe.core;

import org.springframework.core.NestedRuntimeException;

public class PeRuntimeException extends NestedRuntimeException implements Messageable {


	
        /**
         * Every constructor sets the key on this helper; the args stay MessageSupport's empty
         * array unless a constructor or setArgs replaces them.
         */
        private MessageSupport messageSupport = new MessageSupport();
        
        private static final String DEFAULT_MESSAGE_KEY = "pe.error.undefined";

        public PeRuntimeException() {
                super("");
                messageSupport.setMessageKey(DEFAULT_MESSAGE_KEY);
        }

        public PeRuntimeException(String msg) {
                super(msg);
                // A message such as "   " trims to length zero and is replaced by the default key,
                // but the superclass has already received the original blank text.
                if(msg == null || msg.trim().length() == 0)
                	msg = DEFAULT_MESSAGE_KEY;
                messageSupport.setMessageKey(msg);
        }
        
        public PeRuntimeException(String msg,Object[] args){
                super(msg);
                if(msg == null || msg.trim().length() == 0)
                	msg = DEFAULT_MESSAGE_KEY;
                messageSupport.setMessageKey(msg);
                messageSupport.setArgs(args);
        }
        
    public PeRuntimeException(String msg,Throwable e){
        super(msg,e);
        if(msg == null || msg.trim().length() == 0)
        	msg = DEFAULT_MESSAGE_KEY;
        messageSupport.setMessageKey(msg);
    }
    
    public PeRuntimeException(String msg,Throwable e,Object[] args){
        super(msg,e);
        if(msg == null || msg.trim().length() == 0)
        	msg = DEFAULT_MESSAGE_KEY;
        messageSupport.setMessageKey(msg);
        messageSupport.setArgs(args);
    }

	public PeRuntimeException(Throwable cause){
		super("",cause);
		messageSupport.setMessageKey(DEFAULT_MESSAGE_KEY);
	}

        public boolean hasDefaultMessage() {
        return messageSupport.hasDefaultMessage();
    }
    
    public void setDefaultMessage(String defaultMessage) {
        messageSupport.setDefaultMessage(defaultMessage);    
    }

    /**
     * With no default message set, builds a diagnostic string instead. For example:
     * "com.melvitix.pe.core.PeRuntimeException MessageCode: pe.error.undefined Args: a b  nested
     * exception is: ...".
     */
    public String getDefaultMessage() {
        String msg = messageSupport.getDefaultMessage();
        if(msg == null){
        	StringBuffer msgBuf = new StringBuffer(this.getClass().getName())
        		.append(" MessageCode: ")
        		.append(getMessageKey());
            // With the default empty array this still appends " Args: " with nothing after it;
            // only a null array skips this section.
            if(messageSupport.getArgs()!= null)
            {
            	msgBuf.append(" Args: ");
            	Object[] args = messageSupport.getArgs();
            	for(int i = 0; i<args.length; i++){
            		msgBuf.append(args[i]).append(" ");
            	}
            }
            // Appends the cause's toString whenever a cause is set.
            if(getCause() != null){
            	msgBuf.append(" nested exception is: ");
            	msgBuf.append(getCause());
            }
            return msgBuf.toString();
        }
        return msg;
    }
      
    /**
     * Adds the arguments to the superclass text, each followed by a space; for example args {1,
     * "x"} add " args:1 x ".
     */
    public String toString(){
        StringBuffer sb = new StringBuffer(super.toString());
        if(messageSupport.getArgs()!= null)
        {
            sb.append(" args:");
            Object[] args = messageSupport.getArgs();
            for(int i = 0; i<args.length; i++){
            	sb.append(args[i]).append(" ");
            }
        }
        return sb.toString();
    }

    public String getMessageKey() {
        return messageSupport.getMessageKey();
    }

    
    public Object[] getArgs(){
        return messageSupport.getArgs();
    }
    
    public void setArgs(Object[] args){
    	messageSupport.setArgs(args);
    }
}
