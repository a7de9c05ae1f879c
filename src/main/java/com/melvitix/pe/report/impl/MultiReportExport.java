/*
 * Passes one export to each configured exporter in list order with the same context, type and
 * bytes. An exception from one exporter stops the rest. A null list exports nothing.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.report.ReportExporter;
import com.melvitix.pe.report.ReportType;

import java.util.ArrayList;
import java.util.List;

public class MultiReportExport implements ReportExporter {
	private List<ReportExporter> reportExporterList = new ArrayList<ReportExporter>();

	public void exportReport(Context context, ReportType reportType,byte[] reportData) {
		if(reportExporterList != null){
			for(ReportExporter exporter : reportExporterList){
				exporter.exportReport(context, reportType, reportData);
			}
		}
	}

	public void setReportExporterList(List<ReportExporter> reportExporterList) {
		this.reportExporterList = reportExporterList;
	}
}
