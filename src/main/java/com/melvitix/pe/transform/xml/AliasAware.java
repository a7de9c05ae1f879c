/*
 * Lets a transformer node carry an alternate data key, set and read through these two methods.
 */
package com.melvitix.pe.transform.xml;

public interface AliasAware {

	public String getAlias();

	public void setAlias(String alias);
}
