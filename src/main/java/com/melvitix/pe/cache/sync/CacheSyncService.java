/*
 * Contract for naming cached data and marking it dirty, whole or per object.
 */
package com.melvitix.pe.cache.sync;

/**
 * 缓存更新
 */
public interface CacheSyncService {
	/**
	 * 获取需要更新的缓存数据ID
	 * @return
	 */
	public String getCachedDataId();
	public void setDirtyFlag();
	public void setDirtyFlag(Object obj);
}
