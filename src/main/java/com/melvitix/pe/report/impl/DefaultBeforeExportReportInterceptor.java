/*
 * Builds exporter parameters per format from configured settings and context flags. Excel types
 * get layout switches and an optional single sheet name from SHEET_NAME. PDF gets toolbar removal
 * from _HidePdfToolBar and, when _ForbidPdfPrint is true, encryption with a fixed permission mask.
 * TXT and CSV get optional delimiters and a ten-by-ten character cell, and every type gets the
 * configured character encoding.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.report.ReportType;
import com.melvitix.pe.report.impl.patch.JRPdfExporterPatchParameter;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.export.JRCsvExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;

public class DefaultBeforeExportReportInterceptor implements BeforeExportReportInterceptor {
	/**
	 * Both flag keys are read through toBoolean, so a Boolean true or the string "true" in any
	 * case turns them on.
	 */
	private static final String FORBID_PDF_PRINT = "_ForbidPdfPrint";

	private static final String HIDE_PDF_TOOLBAR = "_HidePdfToolBar";

	/**
	 * Added only when non-null, so with no setting the exporter keeps its own delimiter.
	 */
	private String fieldDelimiter;

	private String recordDelimiter;

	private boolean removeEmptySpaceBetweenRows = true;

	private boolean removeEmptySpaceBetweenColumns = true;

	private boolean whitePageBackground = false;

	private boolean onePagePerSheet = false;
	
	private boolean detectCellType = true;

	private String encoding = "utf-8";

	public Map<JRExporterParameter, Object> handle(Context context, ReportType reportType) {
		Map<JRExporterParameter, Object> parameters = new HashMap<JRExporterParameter, Object>();
		if (reportType == ReportType.EXCEL2007 || reportType == ReportType.EXCEL97) {
			parameters.put(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, removeEmptySpaceBetweenRows);
			parameters.put(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS,
					removeEmptySpaceBetweenColumns);
			parameters.put(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, whitePageBackground);
			parameters.put(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, onePagePerSheet);
			parameters.put(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, detectCellType);
			if (context.getData("SHEET_NAME") != null) {
				// Only one sheet name is supplied, and a SHEET_NAME value that is not a String
				// fails the cast.
				parameters.put(JRXlsExporterParameter.SHEET_NAMES, new String[]{(String)context.getData("SHEET_NAME")});
			}
		}
		else if (reportType == ReportType.PDF) {
			parameters.put(JRPdfExporterPatchParameter.IS_REMOVE_PDF_TOOLBAR,
					toBoolean(context.getData(DefaultBeforeExportReportInterceptor.HIDE_PDF_TOOLBAR)));
			if (toBoolean(context.getData(DefaultBeforeExportReportInterceptor.FORBID_PDF_PRINT))) {
				parameters.put(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
				// 除打印外的全部权限
				parameters.put(JRPdfExporterParameter.PERMISSIONS, -2053);
			}
		}
		else if (reportType == ReportType.TXT || reportType == ReportType.CSV) {
			if (fieldDelimiter != null) {
				parameters.put(JRCsvExporterParameter.FIELD_DELIMITER, fieldDelimiter);
			}
			if (recordDelimiter != null) {
				parameters.put(JRCsvExporterParameter.RECORD_DELIMITER, recordDelimiter);
			}
			// The same map serves TXT and CSV, so the text character size is also set for CSV.
			parameters.put(JRTextExporterParameter.CHARACTER_WIDTH, 10f);
			parameters.put(JRTextExporterParameter.CHARACTER_HEIGHT, 10f);
		}
		// Added for every report type, including types matched by no branch above.
		parameters.put(JRExporterParameter.CHARACTER_ENCODING, encoding);

		return parameters;
	}

	/**
	 * Null, non-string and non-Boolean values give false, as does any string other than "true"
	 * ignoring case, e.g. "yes" or "1".
	 */
	private Boolean toBoolean(Object obj) {
		if (obj == null) {
			return Boolean.FALSE;
		}
		else if (obj.getClass() == Boolean.class || obj.getClass() == boolean.class) {
			return (Boolean) obj;
		}
		else if (obj instanceof String) {
			return Boolean.valueOf((String) obj);
		}
		else {
			return Boolean.FALSE;
		}
	}

	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public void setRecordDelimiter(String recordDelimiter) {
		this.recordDelimiter = recordDelimiter;
	}

	public void setRemoveEmptySpaceBetweenRows(boolean removeEmptySpaceBetweenRows) {
		this.removeEmptySpaceBetweenRows = removeEmptySpaceBetweenRows;
	}

	public void setRemoveEmptySpaceBetweenColumns(boolean removeEmptySpaceBetweenColumns) {
		this.removeEmptySpaceBetweenColumns = removeEmptySpaceBetweenColumns;
	}

	public void setWhitePageBackground(boolean whitePageBackground) {
		this.whitePageBackground = whitePageBackground;
	}

	public void setOnePagePerSheet(boolean onePagePerSheet) {
		this.onePagePerSheet = onePagePerSheet;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setDetectCellType(boolean detectCellType) {
		this.detectCellType = detectCellType;
	}
	
}
