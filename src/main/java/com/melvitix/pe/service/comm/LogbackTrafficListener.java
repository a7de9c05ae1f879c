/*
 * Logs each sent or received message at info level once setOpen(true) is set, decoding the bytes
 * with messageEncoding. The log is looked up by loggerName in afterPropertiesSet. Until then
 * nothing is written, and setLoggerName only takes effect if called before it.
 */
package com.melvitix.pe.service.comm;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class LogbackTrafficListener implements TrafficListener, InitializingBean {

	private Log logger;
	private String messageEncoding = "UTF-8";
	private boolean open = false;
	private String loggerName = LogbackTrafficListener.class.getName();

	/**
	 * id, inputData and formatName are ignored; sendData must be a byte[].
	 */
	public void onSend(long id, Object sendData, Object inputData, String formatName) {
		if (!open) {
			return;
		}
		if (logger != null && logger.isInfoEnabled()) {
			try {
				// If messageEncoding names an unsupported charset, the catch decodes the bytes
				// with the platform default charset instead.
				logger.info("send:" + new String((byte[]) sendData, messageEncoding));
			} catch (UnsupportedEncodingException e) {
				logger.info("send:" + new String((byte[]) sendData));
			}
		}

	}

	public void onRcv(long id, Object rcvData, Object inputData, String parseName) {
		if (!open) {
			return;
		}
		if (logger != null && logger.isInfoEnabled()) {
			try {
				logger.info("rcv:" + new String((byte[]) rcvData, messageEncoding));
			} catch (UnsupportedEncodingException e) {
				logger.info("rcv:" + new String((byte[]) rcvData));
			}
		}

	}

	public void setMessageEncoding(String messageEncoding) {
		this.messageEncoding = messageEncoding;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public void afterPropertiesSet() throws Exception {

		logger = LogFactory.getLog(loggerName);
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}
}
