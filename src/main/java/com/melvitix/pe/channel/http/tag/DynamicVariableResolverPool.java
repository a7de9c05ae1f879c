/*
 * Looks up variable resolvers by string id and merges in another pool.
 */
package com.melvitix.pe.channel.http.tag;

public interface DynamicVariableResolverPool {

    DynamicVariableResolver getDynamicVariableResolver(String id);

    void merge(DynamicVariableResolverPool resolverPool);
}
