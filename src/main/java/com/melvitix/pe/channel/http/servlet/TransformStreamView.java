/*
 * Renders a response by looking up a transformer by view name in the injected factory, formatting
 * the model into a byte array and writing it with its exact length. Any exception is logged, and
 * it becomes a 500 status when the response is not yet committed. Without a factory, every render
 * ends in that error path.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.transform.TransformerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes the model as bytes produced by a named transformer, with an exact content length.
 */
public class TransformStreamView implements CsiiView {

	protected Log log = LogFactory.getLog(getClass());

	private String contentType;
	private TransformerFactory transformerFactory;
	private String formatName = "ResponsePacket";

	public void render(String viewName, Object model, Locale locale,
			HttpServletRequest request, HttpServletResponse response) {
		// A null contentType leaves the response's existing content type unchanged.
		if (contentType != null) {
			response.setContentType(contentType);
		}
		try {
			// A blank view name falls back to formatName.
			if (viewName == null || viewName.trim().length() == 0) {
				viewName = formatName;
			}
			// The transformer's format result must be a byte array.
			byte[] data = (byte[]) transformerFactory.getTransformer(viewName)
					.format(model, null);
			// The length is set from the byte count before any bytes are written.
			response.setContentLength(data.length);
			OutputStream outputStream = response.getOutputStream();
			outputStream.write(data);
			outputStream.flush();
		} catch (Exception e) {
			log.error("render", e);
			// Once the response is committed, sendError cannot change the status, so only the log
			// records the failure.
			if (!response.isCommitted()) {
				try {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (IOException ioe) {
					log.error("render error status", ioe);
				}
			}
		}
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setTransformerFactory(TransformerFactory transformerFactory) {
		this.transformerFactory = transformerFactory;
	}

	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}

}
