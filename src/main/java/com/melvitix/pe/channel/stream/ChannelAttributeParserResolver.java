/*
 * Picks a parser name from a channel attribute: the attribute named by key is turned into a string
 * and looked up in mapping, so an Integer 7 looks up "7". A missing attribute or an unmapped value
 * falls back to defaultParser, and mapping must be set once such attributes are present.
 */
package com.melvitix.pe.channel.stream;

import com.melvitix.pe.service.comm.Channel;

import java.util.Map;

public class ChannelAttributeParserResolver implements ParserResolver {
	
	private Map mapping;
	
	private String key;
	
	private String defaultParser = "ParseInboundPacket";

	public String getParser(Channel channel, byte[] inBuffer) {
		Object attributeObject = channel.getAttribute(this.getKey());
		if(attributeObject == null){
			return this.defaultParser;
		}
		String parserName = (String)this.mapping.get(attributeObject.toString());
		return parserName == null ? defaultParser : parserName;
	}

	public Map getMapping() {
		return mapping;
	}

	public void setMapping(Map mapping) {
		this.mapping = mapping;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDefaultParser() {
		return defaultParser;
	}

	public void setDefaultParser(String defaultParser) {
		this.defaultParser = defaultParser;
	}
}
