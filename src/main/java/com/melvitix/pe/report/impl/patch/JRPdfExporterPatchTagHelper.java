/*
 * Subclasses the JasperReports PDF tag helper. Its two overrides only delegate to the parent.
 * Redeclaring these protected methods here makes them callable from other classes in this patch
 * package.
 */
package com.melvitix.pe.report.impl.patch;

import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterTagHelper;

/**
 * <pre>该patch类扩展于{@link net.sf.jasperreports.engine.export.JRPdfExporterTagHelper JRPdfExporterTagHelper}</pre>
 *
 */
public class JRPdfExporterPatchTagHelper extends JRPdfExporterTagHelper{

	/**
	 * The exporter is passed straight to the parent helper.
	 */
	protected JRPdfExporterPatchTagHelper(JRPdfExporter exporter) {
		super(exporter);
	}
	
	/**
	 * @see {@link net.sf.jasperreports.engine.export.JRPdfExporterTagHelper#setPdfWriter(com.lowagie.text.pdf.PdfWriter pdfWriter)
	 */
	@Override
	protected void setPdfWriter(PdfWriter pdfWriter) {
		super.setPdfWriter(pdfWriter);
	}
	
	/**
	 * @see {@link net.sf.jasperreports.engine.export.JRPdfExporterTagHelper#init(PdfContentByte pdfContentByte)
	 */
	@Override
	protected void init(PdfContentByte pdfContentByte) {
		super.init(pdfContentByte);
	}

}
