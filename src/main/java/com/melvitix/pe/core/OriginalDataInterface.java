/*
 * Declares access to a raw-typed map returned as original data.
 */
package com.melvitix.pe.core;

import java.util.Map;

public interface OriginalDataInterface {
	
	@SuppressWarnings("unchecked")
	public Map getOriginalData();

}
