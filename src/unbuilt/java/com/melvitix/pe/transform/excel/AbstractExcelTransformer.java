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
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.springframework.core.io.Resource;
import org.springframework.web.context.support.WebApplicationObjectSupport;

/**
 * Turns a model map into .xls bytes through buildExcelDocument, and reads uploaded workbooks
 * through parseExcelDocument.
 */
public abstract class AbstractExcelTransformer extends WebApplicationObjectSupport
		implements Transformer {

	/**
	 * Suffix for Excel template files.
	 */
	private static final String XLS_SUFFIX = ".xls";

	private static final String SEPARATOR = "_";

	/**
	 * URL of the Excel template file for this transformer.
	 */
	private String url;

	protected Log log = LogFactory.getLog(getClass());

	public Object format(Object input, Map params) throws TransformException {
		Map model = (Map) input;
		// The locale comes from the model's "_Locale" entry. If a url is set and the entry is
		// missing, getTemplateSource fails, and the error is wrapped below as a
		// TransformException.
		Locale locale = (Locale) model.get("_Locale");
		HSSFWorkbook wb;
		try {
			if (url != null) {
				// We need to pre-load the workbook.
				if (log.isDebugEnabled()) {
					log.debug("Created Excel Workbook from URL:" + url);
				}
				wb = getTemplateSource(locale, this.url);
			} else {
				// We'll need to create the Excel workbook from scratch.
				wb = new HSSFWorkbook();
				if (log.isDebugEnabled()) {
					log.debug("Created Excel Workbook from scratch");
				}
			}

			buildExcelDocument(model, wb, locale);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			wb.write(out);
			// The whole workbook is built in memory and returned as a byte array.
			return out.toByteArray();

		} catch (Exception e) {
			// Every failure, including those from subclasses, is logged and rethrown under the key
			// render_excel_error.
			log.error("render excel error", e);
			throw new TransformException("render_excel_error", e);
		}
	}
	
	/**
	 * Set the URL of the Excel workbook source.
	 * This URL is a location for a compliant <code>excel.xls</code> file.
	 */
	public void setUrl(String u) {
		this.url = u;
	}

	/**
	 * Load an Excel document, given the URL of the source.
	 * This implementation uses locale to resolve the correct filename.
	 * If a locale-specific URL can't be resolved, a default document is loaded.
	 * @param locale the current locale
	 * @param url the URL of the document resource
	 * @return an Excel workbook
	 * @throws java.io.IOException if the source could not be loaded
	 */
	protected HSSFWorkbook getTemplateSource(Locale locale, String url)
			throws ServletException, IOException {
		// Example: url "/tpl/report" with locale zh_CN tries /tpl/report_zh_CN.xls, then
		// /tpl/report_zh.xls, then /tpl/report.xls.
		String actualUrl = null;
		Resource inputFile = null;
		String lang = locale.getLanguage();
		String country = locale.getCountry();

		// Try country-specific version.
		if (country.length() > 1) {
			actualUrl = url + SEPARATOR + lang + SEPARATOR + country + XLS_SUFFIX;
			inputFile = getApplicationContext().getResource(actualUrl);
		}

		// Try language-specific version.
		if (inputFile == null || !inputFile.exists()) {
			if (lang.length() > 1) {
				actualUrl = url + SEPARATOR + lang + XLS_SUFFIX;
				inputFile = getApplicationContext().getResource(actualUrl);
			}
		}

		// Fall back to default version.
		if (inputFile == null || !inputFile.exists()) {
			actualUrl = url + XLS_SUFFIX;
			inputFile = getApplicationContext().getResource(actualUrl);
		}
		// The default file is opened without an exists check, so if it is missing the failure
		// happens here.
		InputStream is = inputFile.getInputStream();
		HSSFWorkbook wb;
		try {
			POIFSFileSystem fs = new POIFSFileSystem(is);
			wb = new HSSFWorkbook(fs);
		} finally {
			is.close();
		}

		if (log.isDebugEnabled()) {
			log.debug("Loaded Excel workbook '" + actualUrl + "'");
		}
		return wb;
	}

	/**
	 * Subclasses must implement this method to create an Excel HSSFWorkbook document,
	 * given the model.
	 *
	 * @param model the Model object, keyed by String
	 * @param document the Excel workbook to complete
	 * @param locale the desired locale
	 * @throws Exception in case of failure to set up the workbook
	 */
	protected abstract void buildExcelDocument(Map model, HSSFWorkbook document,
			Locale locale) throws Exception;

	/**
	 * Creates the row and cell if they don't exist. Columns are cast to short, so they must be at
	 * most 32767.
	 */
	protected HSSFCell getCell(HSSFSheet sheet, int row, int col) {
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

	protected void setText(HSSFCell cell, String text) {
		// The type is set before the value so the cell is stored as text.
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setEncoding(HSSFCell.ENCODING_UTF_16);
		cell.setCellValue(text);
	}

	protected void setCellValue(HSSFSheet sheet, int row, int col, Object value,
			HSSFCellStyle style) {
		HSSFCell cell = getCell(sheet, row, col);
		if (log.isDebugEnabled()) {
			log.debug("row:" + row + " col:" + col + " value:" + value + " style:"
					+ style);
		}
		// A null value leaves the cell and its style untouched.
		if (value != null) {
			if (style != null) {
				cell.setCellStyle(style);
			}
			if (value instanceof String) {
				// UTF-16 keeps non-Latin text intact in the .xls cell.
				cell.setEncoding(HSSFCell.ENCODING_UTF_16);
				cell.setCellValue((String) value);
			} else if (value instanceof Date) {
				cell.setCellValue((Date) value);
			} else if (value instanceof Number) {
				// Every number is stored as a double, so longs beyond 2^53 lose precision.
				cell.setCellValue(((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				cell.setCellValue(((Boolean) value).booleanValue());
			} else {
				cell.setCellValue(value.toString());
			}
		}
	}
	
	public Object parse(Object input, Map params) throws TransformException {
		try {
			// The input must be an InputStream; anything else fails the cast, and that failure is
			// wrapped like every other.
			POIFSFileSystem fs = new POIFSFileSystem((InputStream) input);
			HSSFWorkbook wb = new HSSFWorkbook(fs);
			if (log.isDebugEnabled()) {
				log.debug("Loaded Excel workbook from InputStream");
			}
			return this.parseExcelDocument(wb, params);
		} catch (Exception e) {
			log.error("parse excel error", e);
			// Every parse failure is logged and rethrown under the key parse_excel_error.
			throw new TransformException("parse_excel_error", e);
		}
	}
	
	protected abstract Object parseExcelDocument(HSSFWorkbook document, Map params) throws Exception;
}
