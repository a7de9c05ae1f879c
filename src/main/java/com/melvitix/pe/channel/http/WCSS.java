package com.melvitix.pe.channel.http;

import java.io.Serializable;

/**
  * The WCSS interface is the representation of a WAP specific Cascading Style Sheets object
  * containing the CSS Name id, and whether the CSS is external to the document.
  * This object is used in the WAPClientInfo interface.
  * @see WAPClientInfo
  */
public interface WCSS extends Serializable{
    /** Returns the CSS Name id
     *  @return the CSS Name id.
     */
    public String getCSSId();

    /** Returns whether the CSS is external to the document.
     *  @return true if the CSS is external to the document.
     */
    public boolean isExternal();

}
