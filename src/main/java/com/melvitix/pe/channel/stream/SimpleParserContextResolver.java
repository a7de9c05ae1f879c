package com.melvitix.pe.channel.stream;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleParserContextResolver implements ParserContextResolver {
	
	private Log log = LogFactory.getLog(getClass());
	
	private String transName = "_HostTransactionCode";
	
	private int offset;
	
	private int length;
	
	private String encoding = "GBK";

	/**
	 * Decodes length bytes starting at offset using encoding (default GBK) and stores them under
	 * transName. offset and length default to 0, which gives an empty string. Only an unsupported
	 * encoding is caught, and that returns an empty map.
	 */
	public Map getContext(byte[] buffer) {
		Map map = new HashMap(1);
		try {
			String name = new String(buffer,offset,length,encoding);
			map.put(transName, name);
		} catch (UnsupportedEncodingException e) {
			log.error("can't resolve context from stream",e);
		}
		return map;
	}

	/**
	 * @param transName the transName to set
	 */
	public void setTransName(String transName) {
		this.transName = transName;
	}

	/**
	 * @return the offset
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * @param encoding the encoding to set
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * @param length the length to set
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * @param offset the offset to set
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

}
