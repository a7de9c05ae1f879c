/*
 * Adapts JSON HTTP requests into a data map for the request-resolving chain. It accepts requests
 * that JsonUtils recognises as JSON. It then reads the body, optionally pre-processes the bytes,
 * and parses them with a transformer picked by the current transaction id. Both parsing steps
 * receive a shared metadata map carrying that id.
 */
package com.melvitix.pe.http.ext;

import com.melvitix.pe.channel.http.JsonUtils;
import com.melvitix.pe.channel.http.servlet.ExtendedContextResolver;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.transform.Parser;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerFactoryInterface;
import com.melvitix.pe.utils.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonRequestResolver implements ExtendedContextResolver.RequestResolver {

	protected Log logger = LogFactory.getLog(getClass());
	private Parser beforeParser;
	private TransformerFactoryInterface transformerFactory;
	/**
	 * This is the metadata key, not the id itself; the real id comes in through resolve.
	 */
	private String transactionId = "_TransactionId_";

	public boolean accept(HttpServletRequest request) {
		return JsonUtils.isJSON(request);
	}

	public Map<String, Object> resolve(HttpServletRequest request,
			HttpServletResponse response, Locale locale, String transactionId)
					throws PeException {
		try {
			// The body is read using the request's declared content length.
			byte[] json = IOUtil.read(request.getInputStream(),
					request.getContentLength());
			Map<String, Object> metaData = new HashMap<String, Object>();
			// Parsers find the current transaction id in the metadata under the configured key.
			metaData.put(this.transactionId, transactionId);
			if (beforeParser != null) {
				// The optional pre-parser must return a byte array, which replaces the raw body
				// before JSON parsing.
				json = (byte[]) beforeParser.parse(json, metaData);
			}
			// Each transaction id selects its own transformer, so every transaction needs one
			// registered. The factory must be set before the first request.
			Transformer jsonParser = transformerFactory
					.getTransformer(transactionId);
			
			@SuppressWarnings("unchecked")
			Map<String, Object> rcvData = (Map<String, Object>) jsonParser
					.parse(new ByteArrayInputStream(json), metaData);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append("rcv:").append(rcvData)
						.toString());
			}
			return rcvData;
		} catch (IOException e) {
			// Read failures surface as the framework's exception with code pe_json_parse_error.
			throw new PeException("pe_json_parse_error", e);
		}
	}

	public Parser getBeforeParser() {
		return beforeParser;
	}

	public void setBeforeParser(Parser beforeParser) {
		this.beforeParser = beforeParser;
	}

	public TransformerFactoryInterface getTransformerFactory() {
		return transformerFactory;
	}

	public void setTransformerFactory(
			TransformerFactoryInterface transformerFactory) {
		this.transformerFactory = transformerFactory;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

}
