package com.melvitix.pe.channel.http.servlet;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.springframework.core.io.Resource;
import org.springframework.web.context.support.WebApplicationObjectSupport;

/**
 * Base for views that stream an HSSF workbook to the response, either loaded from a template or
 * created empty, and filled by the subclass.
 */
public abstract class AbstractExcelView 
	extends WebApplicationObjectSupport
	implements CsiiView{

	private String contentType = "application/vnd.ms-excel"; //NOPMD
	
	private final static String EXTENSION_XLS = ".xls"; //NOPMD

	private final static String UNDERSCORE = "_"; //NOPMD
	
	private String url;
	
	/**
	 * When true, a Content-Disposition attachment header is added so the browser saves the file
	 * instead of showing it.
	 */
	private boolean fileNameFlag=false;

	protected Log log = LogFactory.getLog(this.getClass());		
	
	public AbstractExcelView() {
		super();		
	}

	
	/**
	 * Errors at any step, including template lookup, are logged and not rethrown; an error status
	 * is sent to the client when the response is not yet committed.
	 */
	public void render(String viewName, Object model, Locale locale,
			HttpServletRequest request, HttpServletResponse response)  {
		String urlTemp = url;
		// A non-blank view name overrides the configured url as the template base name.
		if(viewName!=null && viewName.trim().length()>0){
			urlTemp = viewName;
		}
		try {
			HSSFWorkbook book = null;
			if(urlTemp!=null){
				book = getTemplateSource(locale, urlTemp, request); 
			}
			else{
				book = new HSSFWorkbook();
				log.debug("Created Excel Workbook from scratch");
			}
			// The subclass fills the workbook before any header is set; if it throws, nothing is
			// written to the response.
			buildExcelDocument((Map) model,book, request, response);
			response.setContentType(contentType);
			if (fileNameFlag) {
				String headerValue = null;
				if (urlTemp != null) {
					// Only the last path segment is used as the file name, e.g. "rpt/daily" gives
					// "daily.xls".
					int slashIndex = urlTemp.lastIndexOf('/');
					if (slashIndex >= 0) {
						urlTemp = urlTemp.substring(slashIndex + 1);
					}
					headerValue =
						new StringBuffer("attachment; filename=").append(urlTemp).
						append(EXTENSION_XLS).toString();
				} else {
					// Without a template the file is named after the current time in milliseconds,
					// e.g. "1700000000000.xls".
					headerValue = new StringBuffer("attachment; filename=").append(
							System.currentTimeMillis()).append(EXTENSION_XLS).
							toString();
				}
				response.setHeader("Content-Disposition", headerValue);
				if (log.isDebugEnabled()) {
					log.debug(headerValue);
				}
			}
		    ServletOutputStream output = response.getOutputStream();
		    book.write(output);	
		    output.flush();	    
		} catch (Exception e) {
			log.error("render excel error",e);
			if (!response.isCommitted()) {
				try {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (IOException ioe) {
					log.error("render excel error status", ioe);
				}
			}
		}

	}

	/**
	 * @param contentType The contentType to set.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @param url The default template url, used when no view name is given.
	 */
	public void setUrl(String url) {
		this.url = url;
	}


	/**
	 * Tries the most specific locale first. For url "rpt/list" and locale zh_CN:
	 * "rpt/list_zh_CN.xls", then "rpt/list_zh.xls", then "rpt/list.xls".
	 */
	protected HSSFWorkbook getTemplateSource(Locale locale, String url, HttpServletRequest request) 
		throws ServletException, IOException {

		String actualUrl = null;
		Resource templateResource = null;
		String language = locale.getLanguage();
		String country = locale.getCountry();
		if(country.length()>1){
			actualUrl = new StringBuffer(String.valueOf(url))
			.append(UNDERSCORE)
			.append(language)
			.append(UNDERSCORE)
			.append(country)
			.append(EXTENSION_XLS).toString();
			templateResource = getApplicationContext().getResource(actualUrl);
		}				
		if((templateResource==null || !templateResource.exists()) && language.length()>1){
			actualUrl = new StringBuffer(String.valueOf(url))
				.append(UNDERSCORE)
				.append(language).append(EXTENSION_XLS).toString();
			templateResource = getApplicationContext()
					.getResource(actualUrl);
		}
		// The plain name is the last fallback and is not checked; if it is missing, opening its
		// stream throws to the caller.
		if(templateResource==null || !templateResource.exists()){
			actualUrl = new StringBuffer(String.valueOf(url))
				.append(EXTENSION_XLS).toString();
			templateResource = getApplicationContext()
					.getResource(actualUrl);
		}
	
		POIFSFileSystem fs = new POIFSFileSystem(templateResource.getInputStream());
		HSSFWorkbook excelBook = new HSSFWorkbook(fs);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer("Loaded Excel workbook '")
							.append(actualUrl).append("'").toString());
		}
		return excelBook;
	}


	/**
	 * Subclasses must implement this method to fill the Excel HSSFWorkbook
	 * document, given the model.
	 * 
	 * @param model Model Map, with the model names as keys and the model objects
	 * as values
	 * @param workbook HSSFWorkbook to fill (either loaded from the template
	 * or created from scratch)
	 * @param request current HTTP request
	 * @param response current HTTP response
	 * @throws Exception for example, in case of invalid cell structure
	 */
	protected abstract void buildExcelDocument(Map model,
			HSSFWorkbook workbook, HttpServletRequest request,
			HttpServletResponse response) throws Exception;


	// ========== Editing API for subclasses ========================================

	/**
	 * Convenience method to get the cell with the given index from the
	 * row with the given index, creating the row and the cell if not found.
	 * @see HSSFSheet#getRow
	 * @see HSSFRow#getCell
	 */
	protected HSSFCell getCell(HSSFSheet sheet, int rowNum, int colNum) {
		HSSFRow row = sheet.getRow(rowNum);
		if (row == null) {
			row = sheet.createRow(rowNum);
		}
		// The column index is narrowed to short, which this HSSF API takes.
		HSSFCell cell = row.getCell((short) colNum);
		if (cell == null) {
			cell = row.createCell((short) colNum);
		}
		return cell;
	}

	/**
	 * Convenience method to set the given text as string contents of the
	 * given cell.
	 * @see HSSFCell#setCellValue(String)
	 */
	protected void setText(HSSFCell cell, String text) {
		// The type is set to string first so the cell holds the value as text.
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue(text);
	}
	/**
	 * @param fileNameFlag The fileNameFlag to set.
	 */
	public void setFileNameFlag(boolean fileNameFlag) {
		this.fileNameFlag = fileNameFlag;
	}
}
