/*
 * Cache that counts as stale once a period has passed since its last successful load. isDirty
 * compares the current time with lastLoadTime, and both setDirtyFlag methods force staleness by
 * resetting that time to zero. updateCache runs the subclass's updateCacheInner and stamps the
 * load time only when it completes.
 */
package com.melvitix.pe.cache;

/**
 * CachedData subclass, define a prototype of the data, with auto refresh function Call updateCache() when the cache
 * is dirty
 * 
 */

public abstract class AutoFreshCachedData extends CachedData {
	private long lastLoadTime;
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic.
	 */
	private long period = 24 * 3600 * 1000;
	private String cachedDataId;

	public boolean isDirty() {
		long current = System.currentTimeMillis();
		// Loaded at 1,000 with the default period, the cache turns dirty at 86,401,000. A new
		// instance starts at 0, so it is dirty at once.
		if (current - lastLoadTime >= period) {
			if (log.isDebugEnabled()) {
				log.debug("cache is dirty for " + getClass().getName() + " "
						+ lastLoadTime + ":" + current);
			}
			return true;
		} else {
			return false;
		}
	}

	public void setDirtyFlag() {
		lastLoadTime = 0;
		if (log.isDebugEnabled()) {
			log.debug("force cache flag to dirty state");
		}
	}

	/**
	 * The filter is ignored, so any request marks the whole cache dirty.
	 */
	public void setDirtyFlag(Object filter) {
		lastLoadTime = 0;
		if (log.isDebugEnabled()) {
			log.debug("force cache flag to dirty state");
		}
	}

	protected final void updateCache() {
		if (log.isDebugEnabled()) {
			log.debug("update cache for " + getClass().getName());
		}
		try {
			updateCacheInner();
		} catch (RuntimeException re) {
			log.error("updateCache", re);
			// Rethrowing skips the time stamp, so the cache stays dirty and the next check
			// triggers a retry.
			throw re;
		}
		lastLoadTime = System.currentTimeMillis();
		if (log.isDebugEnabled()) {
			log.debug("update cache finished for " + getClass().getName() + " "
					+ lastLoadTime);
		}
	}

	protected abstract void updateCacheInner();

	public void setPeriod(long period) {
		this.period = period;
	}

	public String getCachedDataId() {
		return cachedDataId;
	}

	public void setCachedDataId(String cachedDataId) {
		this.cachedDataId = cachedDataId;
	}

	public long getPeriod() {
		return period;
	}

}
