/*
 * Contract for deriving an identity string from request parameters.
 */
package com.melvitix.pe.channel.stream;

import java.util.Map;

public interface IdentityResolver {

	public abstract String getIdentity(Map parameters);

}
