/*
 * Declares a getter and setter for a context map held by an implementing object.
 */
package com.melvitix.pe.transform;

import java.util.Map;

public interface CurrentContextAware {

	public Map getCurrentContext();

	public void setCurrentContext(Map map);

}
