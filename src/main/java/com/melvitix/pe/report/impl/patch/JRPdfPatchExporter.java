package com.melvitix.pe.report.impl.patch;

import com.lowagie.text.pdf.PdfWriter;

import net.sf.jasperreports.engine.export.JRPdfExporter;

/**
 * The PDF exporter of the report creators: JasperReports' own, which also hides the viewer's
 * toolbar when {@link JRPdfExporterPatchParameter#IS_REMOVE_PDF_TOOLBAR} (or the report property
 * {@link JRPdfExporterPatchParameter#PROPERTY_IS_REMOVE_PDF_TOOLBAR}) is true. Encryption and
 * permissions come from the standard JRPdfExporterParameter values.
 */
public class JRPdfPatchExporter extends JRPdfExporter {

	public JRPdfPatchExporter() {
		// the exporter hands its writer to the tag helper right after creating it
		tagHelper = new JRPdfExporterPatchTagHelper(this) {
			protected void setPdfWriter(PdfWriter pdfWriter) {
				super.setPdfWriter(pdfWriter);
				if (getBooleanParameter(JRPdfExporterPatchParameter.IS_REMOVE_PDF_TOOLBAR,
						JRPdfExporterPatchParameter.PROPERTY_IS_REMOVE_PDF_TOOLBAR, false)) {
					pdfWriter.setViewerPreferences(PdfWriter.HideToolbar);
				}
			}
		};
	}
}
