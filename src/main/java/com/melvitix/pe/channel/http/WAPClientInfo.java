package com.melvitix.pe.channel.http;

import com.melvitix.pe.core.ClientInfo;

import java.util.Map;

/**
 * using for wap scene, appicable for Http
 * 
 */
public interface WAPClientInfo extends ClientInfo {

    /**
     * @return return the uaProfile.
     */
    public UAProfile getUAProfile();
           
    /**
     * @return return the wcss
     */
    public WCSS getWCSS();
    
    /**
     * set wcss 
     * @param wcss
     */
    public void setWCSS(WCSS wcss);
    
    /**
     * @return Returns the extra vendor information as a Map
     */
    public Map getExtraVendorInfo();
}
