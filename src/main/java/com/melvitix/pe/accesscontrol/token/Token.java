/*
 * A serializable resource item that carries a unique id and an access time.
 */
package com.melvitix.pe.accesscontrol.token;

import com.melvitix.pe.accesscontrol.ResourceItem;

import java.io.Serializable;

public interface Token extends ResourceItem, Serializable {

    /**
     * Read in milliseconds: TokenList subtracts it from System.currentTimeMillis().
     */
    public abstract void setAccessDate(long accessDate);

    public abstract long getAccessDate();

    public abstract void setUniqueId(String uniqueId);

    public abstract String getUniqueId();
    
}
