/*
 * Parser that returns its byte data unchanged after logging it as text at info level.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.transform.Parser;
import com.melvitix.pe.transform.TransformException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 将待解析的字节数据记入日志，并原样返回。
 */
public class LogParser implements Parser {

	protected Log logger = LogFactory.getLog(this.getClass());
	private String encoding;
	/**
	 * Logging is on by default; setting it to false skips decoding entirely.
	 */
	private boolean openLog = true;

	/**
	 * The data must be a byte array whenever logging happens. With no encoding set, the platform
	 * default charset decodes it.
	 */
	public Object parse(Object data, Map context) throws TransformException {
		if (openLog) {
			if (logger.isInfoEnabled()) {
				try {
					if (encoding == null)
						logger.info(new String((byte[]) data));
					else
						logger.info(new String((byte[]) data, encoding));
				} catch (UnsupportedEncodingException e) {
					// An unknown encoding name surfaces as a TransformException instead of being
					// logged.
					throw new TransformException(e.getMessage(), e);
				}
			}
		}
		return data;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isOpenLog() {
		return openLog;
	}

	public void setOpenLog(boolean openLog) {
		this.openLog = openLog;
	}
}
