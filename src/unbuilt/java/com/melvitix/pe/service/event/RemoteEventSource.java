/*
 * Holds fixed references to an address and a source, both typed Object and unchecked. toString
 * renders them as "RemoteEventSource: address, source" and prints "null" for a missing value.
 */
package com.melvitix.pe.service.event;

public class RemoteEventSource {

    private Object address;
    private Object source;
    
    public RemoteEventSource(Object address,Object source){
        this.address = address;
        this.source = source;
    }
    
    /**
     * @return the address
     */
    public Object getAddress() {
        return address;
    }
    /**
     * @return the source
     */
    public Object getSource() {
        return source;
    }
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return new StringBuffer("RemoteEventSource: ").append(address).append(", ").append(source).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
