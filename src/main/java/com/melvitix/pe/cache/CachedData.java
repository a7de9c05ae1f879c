package com.melvitix.pe.cache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of cached data: a Cache with a logger for its subclasses.
 */
public abstract class CachedData implements Cache {

	protected final Log log = LogFactory.getLog(getClass());
}
