/*
 * Declares a cache type that adds a dirty-state query to the inherited sync contract.
 */
package com.melvitix.pe.cache;

import com.melvitix.pe.cache.sync.CacheSyncService;

public interface Cache extends CacheSyncService {
    /**
     * 检查 cache 是否需要更新
     */
    boolean isDirty();
}
