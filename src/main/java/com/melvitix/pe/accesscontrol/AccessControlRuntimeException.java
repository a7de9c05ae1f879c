/*
 * Runtime exception for access-control failures; each constructor forwards its arguments unchanged
 * to the matching PeRuntimeException constructor.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.core.PeRuntimeException;

public class AccessControlRuntimeException extends PeRuntimeException {

    public AccessControlRuntimeException(){
        super();
    }
    
    public AccessControlRuntimeException(String message){
        super(message);
    }
    
    /**
     * The Object array goes with the message to the superclass, which decides how it is used.
     */
    public AccessControlRuntimeException(String message, Object[] param){
        super(message,param);
    }
    
    public AccessControlRuntimeException(String message, Throwable cause){
        super(message,cause);
    }
    
    public AccessControlRuntimeException(String message, Throwable cause, Object[] param){
        super(message,cause,param);
    }
    public AccessControlRuntimeException(Throwable cause){
        super(cause);
    }


}
