/*
 * Exposes a raw settings map and a raw messages map.
 */
package com.melvitix.pe.validation;

import java.util.Map;

public interface Style {

	public Map getSetting();
	
	public Map getMessages();
}
