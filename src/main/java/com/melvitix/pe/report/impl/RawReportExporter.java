/*
 * Sets only the download content and name keys in the context, without choosing a view or changing
 * state as DownloadReporExporter does.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.report.ReportType;

/**
 * 采用缺省方式下载文件
 *
 */
public class RawReportExporter extends AbstractReportExporter {
	
	@Override
	public void exportReport(Context context, ReportType reportType,	byte[] reportData) {
		context.setData("DownloadFileContent", reportData);
		context.setData("DownloadFileName", reportNameResolver.resolve(context, reportType));
	}
}
