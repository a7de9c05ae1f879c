package com.melvitix.pe.transform.excel;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.springframework.core.io.Resource;
import org.springframework.web.context.support.WebApplicationObjectSupport;

/**
 * <p>
 * Abstract class to make it easy to write transformer to transform data into Excel spreadsheets. Essentially allows
 * for easy creation and manipulation of an underlying Excel book. You must provide an concrete implementation
 * of this interface to for how to parse incoming data. 
 */
public abstract class AbstractExcelTransformer extends WebApplicationObjectSupport implements Transformer {
	/**
	 * Template lookup builds names like url + "_zh_CN" + ".xls".
	 */
	private static final String EXTENSION = ".xls";
	private static final String SEPARATOR = "_";

	private String url;
	protected Log log = LogFactory.getLog(getClass());

	/**
	 * @see com.melvitix.pe.transform.Transformer#format(java.lang.Object, java.util.Map) 
	 */
	public Object format(Object data, Map context) throws TransformException {
		Map dataMap = (Map) data;
		// The locale is read from the data map under "_Locale", not from the context. It picks the
		// template variant and is passed on to the builder.
		java.util.Locale locale = (Locale) dataMap.get("_Locale");
		try {
			HSSFWorkbook workbook = null;
			// With a url the workbook starts from a template file; without one it starts empty.
			if (url != null) {
				if (log.isDebugEnabled())
					log.debug("Created Excel Workbook from URL:" + url);
				workbook = getTemplateSource(locale, url);
			}
			else {
				workbook = new HSSFWorkbook();
				if (log.isDebugEnabled())
					log.debug("Created Excel Workbook from scratch");
			}
			buildExcelDocument(dataMap, workbook, locale);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole workbook is buffered in memory, and the returned value is the .xls byte
			// array.
			workbook.write(out);
			return out.toByteArray();
		}
		catch (Exception ee) {
			// Any failure, including one thrown by the subclass builder, is logged and rethrown
			// under the code "render_excel_error".
			log.error("render excel error",ee);
			throw new TransformException("render_excel_error", ee);
		}
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Retrieve the Excel HSSFWorkbook to use as a template. Locale-specific variants of the given url
	 * are tried first, then the plain url. Subclasses can override this to provide a specific Excel book.
	 * @param userLocale the current locale
	 * @param url the template location without extension
	 * @return the Excel workbook to use
	 * @throws ServletException
	 * @throws IOException
	 */
	protected HSSFWorkbook getTemplateSource(Locale userLocale, String url) throws ServletException, IOException {
		String source = null;
		Resource inputFile = null;
		String lang = userLocale.getLanguage(); 
		String country = userLocale.getCountry();
		// Most specific name first. For url "/tpl/report" and locale zh_CN the order is
		// "/tpl/report_zh_CN.xls", then "/tpl/report_zh.xls", then "/tpl/report.xls".
		if (country.length() > 1) {
			source = url + SEPARATOR + lang + SEPARATOR + country + EXTENSION;
			inputFile = this.getApplicationContext().getResource(source);
		}
		if ((inputFile == null || ! inputFile.exists())&& lang.length()>1) {	
			source = url + SEPARATOR + lang +  EXTENSION;
			inputFile = this.getApplicationContext().getResource(source);
		}
		// The plain name is the last fallback and is opened without an existence check.
		if (inputFile == null  || ! inputFile.exists()) {
			source = url + EXTENSION; 
			inputFile = this.getApplicationContext().getResource(source);		
		}
		
		POIFSFileSystem			fs = new POIFSFileSystem(inputFile.getInputStream());
		HSSFWorkbook workBook = new HSSFWorkbook (fs);
		if (log.isDebugEnabled()) {
			log.debug("Loaded Excel workbook '"+ source + "'");
		}
		return workBook;
	}
	
	/**
	 * Subclasses must implement this method to construct your HSSFWorkbook object.
	 * 
	 * @param dataMap the map of data to render
	 * @param workbook the Excel workbook to populate
	 * @param locale the locale for locale-specific lookup if needed
	 * @throws Exception if the document cannot be built
	 */
	protected abstract void buildExcelDocument(Map dataMap, HSSFWorkbook workbook, Locale locale) throws Exception;
	
	/**
	 * Retrieve the Excel cell using the given row and column numbers.
	 * @param sheet the Excel sheet to work on
	 * @param row the row number (0-based)
	 * @param col the column number (0-based)
	 * @return the current Excel cell
	 */
	protected HSSFCell getCell(HSSFSheet sheet, int row, int col) {
		// Missing rows and cells are created, so the result is never null. This also means reading
		// a cell through this method adds it to the sheet.
		HSSFRow sheetRow = sheet.getRow(row);
		if (sheetRow == null) {
			sheetRow = sheet.createRow(row);
		}
		HSSFCell cell = sheetRow.getCell((short) col);
		if (cell == null) {
			cell = sheetRow.createCell((short) col);
		}
		return cell;
	}

	/**
	 * Convenience method to set a String as text content in a cell.
	 * @param cell the Excel cell to work on
	 * @param text the String to render in the cell
	 */
	protected void setText(HSSFCell cell, String text) {
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue(text);
	}

	protected void setCellValue(HSSFSheet sheet, int row, int col, Object value, HSSFCellStyle dataStyle) {
		HSSFCell cell = getCell(sheet, row, col);
		if (log.isDebugEnabled())
			log.debug("row:" + row + " col:" + col + " value:" + value + " style:" + dataStyle);
		// A null value leaves the cell untouched, including its style.
		if (value != null) {
			if (dataStyle != null)
				cell.setCellStyle(dataStyle);
			if (value instanceof String) {
				HSSFRichTextString htr = new HSSFRichTextString((String)value);
				cell.setCellValue(htr);
			}
			else if (value instanceof Date)
				cell.setCellValue((Date)value);
			else if (value instanceof Number)
				cell.setCellValue(((Number)value).doubleValue());
			else if (value instanceof Boolean)
				cell.setCellValue(((Boolean)value).booleanValue());
			else
				cell.setCellValue(value.toString());
		}
	}

	protected abstract Object parseExcelDocument(HSSFWorkbook workBook, Map dataMap) throws Exception;
		
	public Object parse(Object data, Map context) throws TransformException {
		try {
			// The data must be an InputStream holding an .xls workbook. The context map becomes
			// the data map of parseExcelDocument.
			POIFSFileSystem			fs = new POIFSFileSystem((InputStream)data);
			HSSFWorkbook workBook = new HSSFWorkbook (fs);
			if (log.isDebugEnabled()) {
				log.debug("Loaded Excel workbook from InputStream");
			}
			return parseExcelDocument(workBook, context);			
		}
		catch (Exception ee) {
			log.error("parse excel error",ee);
			// Failures are logged and rethrown under the code "parse_excel_error".
			throw new TransformException("parse_excel_error", ee);
		}
	}	
}
