/*
 * Declares a pool that looks up list resolvers by name and merges in another pool.
 */
package com.melvitix.pe.channel.http.tag;

public interface ListResolverPool {
	ListResolver getListResolver(String name);
	void merge(ListResolverPool peer);
}
