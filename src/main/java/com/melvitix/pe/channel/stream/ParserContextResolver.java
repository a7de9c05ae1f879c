/*
 * Contract for extracting a parser context map from raw packet bytes.
 */
package com.melvitix.pe.channel.stream;

import java.util.Map;

public interface ParserContextResolver {
	public Map getContext(byte [] buffer);
}
