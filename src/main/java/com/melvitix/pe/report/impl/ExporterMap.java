/*
 * Associates each supported ReportType with a JasperReports exporter class and builds a new
 * exporter instance on each request. The constructor registers ten types, with PDF mapped to the
 * patched exporter. getExporter instantiates by reflection and turns both reflection failures and
 * unregistered types into PeRuntimeException.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.report.ReportType;
import com.melvitix.pe.report.impl.patch.JRPdfPatchExporter;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRPptxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;

public class ExporterMap {
	/**
	 * Classes rather than instances are stored, so each call builds a new exporter and none is
	 * shared between calls.
	 */
	private Map<ReportType, Class<?>> exporters = new HashMap<ReportType, Class<?>>();
	
	public ExporterMap() {
		exporters.put(ReportType.PDF, JRPdfPatchExporter.class);
		exporters.put(ReportType.EXCEL97, JRXlsExporter.class);
		exporters.put(ReportType.EXCEL2007, JRXlsxExporter.class);
		exporters.put(ReportType.RTF, JRRtfExporter.class);
		exporters.put(ReportType.WORD2007, JRDocxExporter.class);
		exporters.put(ReportType.XML, JRXmlExporter.class);
		exporters.put(ReportType.PPT2007, JRPptxExporter.class);
		exporters.put(ReportType.TXT, JRTextExporter.class);
		exporters.put(ReportType.CSV, JRCsvExporter.class);
		exporters.put(ReportType.HTML, JRHtmlExporter.class);
	}
	
	public JRExporter getExporter(ReportType reportType){
		Class<?> clazz = exporters.get(reportType);
		if(clazz != null){
			try {
				// newInstance needs an accessible no-argument constructor; otherwise one of the
				// two catches below wraps the failure.
				return (JRExporter)(clazz.newInstance());
			} catch (InstantiationException e) {
				throw new PeRuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new PeRuntimeException(e);
			}
		}
		// Reached for any type not registered in the constructor; the message includes the type
		// string.
		throw new PeRuntimeException("not support report type:" + reportType.getType());
	}
}
