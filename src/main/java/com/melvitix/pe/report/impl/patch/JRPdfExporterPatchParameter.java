/*
 * Declares an extra PDF exporter parameter for removing the PDF toolbar, with a matching property
 * name string.
 */
package com.melvitix.pe.report.impl.patch;

import net.sf.jasperreports.engine.export.JRPdfExporterParameter;

public class JRPdfExporterPatchParameter extends JRPdfExporterParameter{

	public static final JRPdfExporterParameter IS_REMOVE_PDF_TOOLBAR = new JRPdfExporterPatchParameter("is remove pdf toolbar");
	
	public static final String PROPERTY_IS_REMOVE_PDF_TOOLBAR = "net.sf.jasperreports.export.pdf.is.remove.toolbar";
	
	protected JRPdfExporterPatchParameter(String name) {
		super(name);
	}

}
