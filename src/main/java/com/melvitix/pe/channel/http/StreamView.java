/*
 * Renders one model entry, chosen by contentField, straight into the HTTP response body instead of
 * forwarding to a page.
 */
package com.melvitix.pe.channel.http;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

public class StreamView extends AbstractView {
	private String contentField;

	/**
	 * Returns the contentField.
	 * @return String
	 */
	public String getContentField() {
		return contentField;
	}

	/**
	 * Sets the contentField.
	 * @param contentField The contentField to set
	 */
	public void setContentField(String contentField) {
		this.contentField = contentField;
	}

	protected void renderMergedOutputModel(
		Map model,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		//set content type
		response.setContentType(getContentType());

		Object content = model.get(contentField);

		// A missing entry leaves the response with only its content type set and an empty body.
		if (content == null) {
			return;
		}

		// Strings go through the writer and byte arrays through the output stream; content of any
		// other type is silently not written.
		if (content instanceof String) {
			PrintWriter writer = response.getWriter();
			writer.print(content);
			writer.flush();
		} else if (content instanceof byte[]) {
			OutputStream os = response.getOutputStream();
			os.write((byte[]) content);
			os.flush();
		}
	}
}
