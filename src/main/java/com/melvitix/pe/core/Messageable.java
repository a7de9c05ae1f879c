/*
 * Describes a serializable object that exposes a message key, an optional default message and
 * arguments.
 */
package com.melvitix.pe.core;

import java.io.Serializable;

public interface Messageable extends Serializable{
    
    
    
    public String getDefaultMessage();

    public boolean hasDefaultMessage();
    
    public String getMessageKey();
    
    public Object[] getArgs();


}
