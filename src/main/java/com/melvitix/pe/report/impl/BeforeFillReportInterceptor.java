/*
 * Receives the loaded compiled report so it can be changed before filling.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.report.ReportType;

import net.sf.jasperreports.engine.JasperReport;

public interface BeforeFillReportInterceptor {
	  void handle(Context context,ReportType reportType, JasperReport report);
}
