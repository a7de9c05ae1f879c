/*
 * Sends a file download from a model Map that holds a file name and the file's bytes under
 * configurable keys. The content type and a Content-Disposition attachment header are set before
 * any bytes are written, and errors while writing are logged, not rethrown.
 */
package com.melvitix.pe.channel.http.servlet;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadView implements CsiiView {
	private String contentType = "application/x-download";
	/**
	 * Keys under which render looks up the file name and the byte[] content in the model Map.
	 */
	private String fileNameField = "DownloadFileName";
	private String fileContentField = "DownloadFileContent";	
	
	protected Log log = LogFactory.getLog(getClass());		

	public void render(String viewName, Object model, Locale locale,
			HttpServletRequest request, HttpServletResponse response) {
		response.setContentType(getContentType());
		StringBuffer headerValue = new StringBuffer();
		headerValue.append("attachment; filename=");
		
		// A nonblank view name is trimmed and placed directly before the model's file name, with
		// no separator: view name " rpt_ " and file name "a.txt" give "attachment;
		// filename=rpt_a.txt".
		if(viewName!=null && viewName.trim().length()>0){
			headerValue.append(viewName.trim());
		}
		headerValue.append(((Map)model).get(fileNameField));
		
		response.setHeader("Content-Disposition",  headerValue.toString());
		
		if (log.isDebugEnabled()) {
			log.debug(headerValue);
		}	
		
		try {
			OutputStream output = response.getOutputStream();
			// The model value must be a byte[]; a value of another type, or no value, makes this
			// line throw, and the catch below only logs it.
			output.write(((byte[]) ((Map)model).get(fileContentField)));
			output.flush();	    
		} catch (Exception e) {
			log.error("render",e);
		}
	}
	
	
	public String getContentType() {
		return contentType;
	}
	/**
	 * @param contentType The contentType to set.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public String getFileContentField() {
		return this.fileContentField;
	}
	
	public String getFileNameField() {
		return fileNameField;
	}
	/**
	 * @param fileContentField The fileContentField to set.
	 */
	public void setFileContentField(String fileContentField) {
		this.fileContentField = fileContentField;
	}
	/**
	 * @param fileNameField The fileNameField to set.
	 */
	public void setFileNameField(String fileNameField) {
		this.fileNameField = fileNameField;
	}
	
}
