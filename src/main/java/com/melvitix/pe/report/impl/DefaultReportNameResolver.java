/*
 * Builds an output report file name as base name, underscore, a timestamp from the shared
 * formatter and a dot plus the report type suffix. The base name is read from a configurable
 * context field and falls back to the transaction id.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.report.ReportNameResolver;
import com.melvitix.pe.report.ReportType;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class DefaultReportNameResolver implements ReportNameResolver {
	
	private String outReportNameField = "outreportname";
	/**
	 * Shared by all callers and guarded by its own monitor in both resolve and setPattern; the
	 * default pattern yields 14 digits.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	public String resolve(Context context, ReportType reportType) {
		StringBuffer buf = new StringBuffer();
		String outname = null;
		// Only null triggers the fallback, so an empty string from the context is used as the base
		// name, e.g. "_<timestamp>.pdf".
		if(outReportNameField != null){
			outname = context.getString(outReportNameField);
		}
		if(outname == null){
			// 如果没有指定输出报名字段或输出报名字段为空则用流水号作为输出报文名
			outname = context.getTransactionId();
		}
		buf.append(outname);
		
		// 添加时间戳
		Date date = new Date(System.currentTimeMillis());
		synchronized (sdf) {// 时间格式化函数是非线程安全的，需要同步
			buf.append("_");
			buf.append(sdf.format(date));
		}
		buf.append(".").append(reportType.getType());// 添加后缀名
		return buf.toString();
	}

	public void setOutReportNameField(String outReportNameField) {
		this.outReportNameField = outReportNameField;
	}

	public void setPattern(String pattern) {
		synchronized (sdf) {
			sdf.applyPattern(pattern);
		}
	}
}
