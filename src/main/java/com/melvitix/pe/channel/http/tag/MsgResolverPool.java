/*
 * Looks up message resolvers by string id and merges with another pool.
 */
package com.melvitix.pe.channel.http.tag;

public interface MsgResolverPool {
	MsgResolver getMsgResolver(String id);
	void merge(MsgResolverPool pool);
}
