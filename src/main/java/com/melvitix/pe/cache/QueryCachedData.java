package com.melvitix.pe.cache;

import com.melvitix.pe.service.jdbc.SqlExecutor;

import java.util.List;

/**
 * Cached rows of a query: getData reloads them when the period has passed or the cache was
 * marked dirty (by a cache sync event).
 */
public class QueryCachedData extends AutoFreshCachedData {

	private SqlExecutor sqlExecutor;

	private String sql;

	private volatile List data;

	public synchronized List getData() {
		if (isDirty()) {
			updateCache();
		}
		return data;
	}

	protected void updateCacheInner() {
		data = sqlExecutor.queryMapList(sql, null);
	}

	public void setSqlExecutor(SqlExecutor sqlExecutor) {
		this.sqlExecutor = sqlExecutor;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
}
