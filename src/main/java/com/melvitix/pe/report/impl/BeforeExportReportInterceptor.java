/*
 * Supplies extra exporter parameters for a report type, applied after the creator's own
 * parameters.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.report.ReportType;

import java.util.Map;

import net.sf.jasperreports.engine.JRExporterParameter;

public interface BeforeExportReportInterceptor
{
    Map<JRExporterParameter,Object> handle(Context context,ReportType reportType);
}
