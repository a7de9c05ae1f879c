/*
 * Resolves JSON HTTP requests into a data map, differing from the per-transaction resolver in how
 * it chooses the transformer. It always uses one transformer looked up by a configurable inbound
 * name. The body is read, optionally passed through a pre-parser, then parsed. The same metadata
 * map holding the transaction id is handed to both steps.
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

public class JsonRequestResolverX implements ExtendedContextResolver.RequestResolver {

	protected Log logger = LogFactory.getLog(getClass());
	private Parser beforeParser;
	private TransformerFactoryInterface transformerFactory;
	/**
	 * Name of the single transformer used for every transaction, defaulting to "inbound".
	 */
	private String inboundName = "inbound";
	/**
	 * Key under which the transaction id is put into the parser metadata.
	 */
	private String transactionId = "_TransactionId_";

	public boolean accept(HttpServletRequest request) {
		return JsonUtils.isJSON(request);
	}

	public Map<String, Object> resolve(HttpServletRequest request,
			HttpServletResponse response, Locale locale, String transactionId)
					throws PeException {
		try {
			// Reads the whole body, sized by the request's declared content length.
			byte[] json = IOUtil.read(request.getInputStream(),
					request.getContentLength());
			Map<String, Object> metaData = new HashMap<String, Object>();
			// Lets both parsers see which transaction is running, even though the transformer
			// choice ignores it.
			metaData.put(this.transactionId, transactionId);
			if (beforeParser != null) {
				// The pre-parser's result is cast to bytes, so it must return a byte array.
				json = (byte[]) beforeParser.parse(json, metaData);
			}
			// The lookup is the same for all transactions; the factory must be injected first.
			Transformer jsonParser = transformerFactory.getTransformer(inboundName);
			@SuppressWarnings("unchecked")
			Map<String, Object> rcvData = (Map<String, Object>) jsonParser
					.parse(new ByteArrayInputStream(json), metaData);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append("rcv:").append(rcvData)
						.toString());
			}
			return rcvData;
		} catch (IOException e) {
			// IO errors while reading or parsing become a PeException with code
			// pe_json_parse_error.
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

	public String getInboundName() {
		return inboundName;
	}

	public void setInboundName(String inboundName) {
		this.inboundName = inboundName;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

}
