/*
 * Numbers each outgoing SOAP call and, once its response or fault arrives, writes the request and
 * the reply together as one record to the "WebService.Message.Logger" log. handleRequest stores a
 * sequence number and the send time on the MessageContext, and handleResponse and handleFault read
 * them back, so handleRequest must run first for the same context. When debug logging is on, each
 * message is also written on its own, tagged with that sequence number. The record is headed by a
 * transaction code: the QName of the first element under the SOAP body, translated by the injected
 * QNameMapping, or "unknown".
 */
package com.melvitix.pe.channel.ws.extend.client;

import com.melvitix.pe.channel.ws.QNameMapping;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;

/**
 * 报文日志拦截器
 * 输出成如下格式：
 *  transCode
 *  req[time]:xml
 *  res[time]:xml
 */
public class PayloadLoggerClientInterceptor implements ClientInterceptor{

	private static Log logger = org.apache.commons.logging.LogFactory.getLog(PayloadLoggerClientInterceptor.class);
	private static Log messageLogger = LogFactory.getLog("WebService.Message.Logger");
	/**
	 * Line separator bytes, set once in the static block below; "\n" is used when the
	 * line.separator property is absent.
	 */
	private static final byte[] line;
	private static final byte[] res = "res".getBytes();
	private static final byte[] req = "req".getBytes();
	private static final byte[] symbol = ":".getBytes();
	private static final byte[] left = "[".getBytes();
	private static final byte[] right = "]".getBytes();
	/**
	 * Keys under which handleRequest stores the call number and send time on the MessageContext,
	 * so that the later callbacks for the same call can read them.
	 */
	private static final String CountKey = "_CountKey";
	private static final String RequestTime = "_RequestTime";

	static{
		String ls = System.getProperty("line.separator");
		line = ls==null?"\n".getBytes():ls.getBytes();
	}
	/**
	 * Shared by every call through this instance; incrementAndGet gives concurrent calls distinct
	 * numbers, starting at 1.
	 */
	private final AtomicLong counter = new AtomicLong();

	private QNameMapping identityMapping;


	public boolean handleRequest(MessageContext messageContext) throws WebServiceClientException {
		long index = counter.incrementAndGet();
		// The send time is saved here because logMessage formats it only after the reply is in.
		messageContext.setProperty(RequestTime, System.currentTimeMillis());
		messageContext.setProperty(CountKey, index);
		try {
			if(logger.isDebugEnabled()){
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				messageContext.getRequest().writeTo(out);
				logger.debug("soap request["+index+"]:"+out.toString("UTF-8"));
			}
		} catch (Exception e) {

		}
		// Returning true lets the request continue down the interceptor chain.
		return true;
	}

	public boolean handleResponse(MessageContext messageContext) throws WebServiceClientException {
		// The unboxing cast needs the CountKey value set in handleRequest; if it is absent, this
		// throws NullPointerException.
		long index = (Long)messageContext.getProperty(CountKey);
		try {
			if( messageContext.hasResponse() && logger.isDebugEnabled()){
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				messageContext.getResponse().writeTo(out);
				logger.debug("soap response["+index+"]:"+out.toString("UTF-8"));
			}
		} catch (IOException e) {
		}
		// Runs at every log level; only the per-message dump above depends on debug.
		logMessage(messageContext);
		return true;
	}
	/**
	 * Builds "transCode", a line break, "req[sendTime]:" plus the request XML, a line break, then
	 * "res[now]:" plus the response XML, and logs it all as one info entry.
	 */
	protected void logMessage(MessageContext messageContext){
		long requestTime = (Long)messageContext.getProperty(RequestTime);
		// A new formatter is made on each call because SimpleDateFormat instances are not
		// thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		String transCode = getTransCode(messageContext);
		messageLogger = LogFactory.getLog("WebService.Message.Logger");
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			//request
			out.write(transCode.getBytes());
			out.write(line);
			out.write(req);
			out.write(left);
			out.write(sdf.format(new Date(requestTime)).getBytes());
			out.write(right);
			out.write(symbol);
			messageContext.getRequest().writeTo(out);
			//response
			out.write(line);
			out.write(res);
			out.write(left);
			// The response stamp is the time of logging, not a time taken from the message.
			out.write(sdf.format(new Date()).getBytes());
			out.write(right);
			out.write(symbol);
			messageContext.getResponse().writeTo(out);
			String msg;
			try {
				// Decodes the bytes as UTF-8 and falls back to the platform charset if that
				// decoding throws.
				msg = out.toString("UTF-8");
			} catch (Exception e) {
				msg= out.toString();
			}
			messageLogger.info(msg);
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		}
	}
	protected String getTransCode(MessageContext mc){
		// The cast requires the request to be an Axiom-backed SOAP message.
		AxiomSoapMessage message = (AxiomSoapMessage)mc.getRequest();
		QName q = null;
		//取soap:Body下第一个的标签，以其作为交易码。
		//需要根据具体格式修改
		SOAPEnvelope envelope = message.getAxiomMessage().getSOAPEnvelope();
		if(envelope != null){
			SOAPBody body = envelope.getBody();
			if(body != null){
				OMElement firstElement = body.getFirstElement();
				if(firstElement != null){
					q = firstElement.getQName();
					// identityMapping must be injected through setIdentityMapping before any call
					// is logged; a null translation becomes "unknown".
					String tc = identityMapping.toIdentity(q);
					return tc == null?"unknown":tc;
				}
			}
		}
		return "unknown";
	}

	public boolean handleFault(MessageContext messageContext) throws WebServiceClientException {
		long index = (Long)messageContext.getProperty(CountKey);
		try {
			if( messageContext.hasResponse() && logger.isDebugEnabled()){
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				messageContext.getResponse().writeTo(out);
				logger.debug("soap fault["+index+"]:"+out.toString("UTF-8"));
			}
		} catch (IOException e) {
		}
		logMessage(messageContext);
		return true;
	}

	public void afterCompletion(MessageContext messageContext, Exception ex) throws WebServiceClientException {
	}
	public void setIdentityMapping(QNameMapping identityMapping) {
		this.identityMapping = identityMapping;
	}
}
