/*
 * Holds a message key, an optional default message and an argument array as plain mutable state,
 * which PeRuntimeException delegates to.
 */
package com.melvitix.pe.core;

public class MessageSupport implements Messageable{
    
    
    
    private String defaultMessage =null;
    
    private String messageKey=null;
    
    /**
     * Starts as an empty array rather than null, though setArgs can still store null.
     */
    private Object[] args =new Object[0];

    public boolean hasDefaultMessage() {
        if(defaultMessage!=null)
            return true;
        else
            return false;
    }

    public void setDefaultMessage(String defaultMessage) {
        this.defaultMessage=defaultMessage;
    }

    public String getDefaultMessage() {
       if(defaultMessage==null)
          return null;
       else
          return defaultMessage;
    }
    public void setMessageKey(String messageKey) {
        this.messageKey=messageKey;
    }
    public String getMessageKey() {
       return messageKey;
    }
    
    public void setArgs(Object[] args){
        this.args=args;
    }
    public Object[] getArgs(){
        return args;
    }
    


}
