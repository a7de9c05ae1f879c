/*
 * Puts the report bytes and the resolved file name into the context for download. Then it either
 * writes a view reference derived from the report type, optionally remapped through viewMap, or
 * sets the context state to 1 when defaultView is off.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.report.ReportType;

import java.util.HashMap;
import java.util.Map;

public class DownloadReporExporter extends AbstractReportExporter {
	
	private boolean defaultView = true;
	private Map<String, String> viewMap = new HashMap<String, String>();
	
	public void exportReport(Context context, ReportType reportType,	byte[] reportData) {
		context.setData("DownloadFileContent", reportData);
		context.setData("DownloadFileName", reportNameResolver.resolve(context, reportType));
		if(defaultView){
			String view = reportType.getType();
			if(viewMap != null){
				String v = viewMap.get(view);
				if(v != null){
					view = v;
				}
			}
			// Written with a trailing comma, e.g. type pdf with no mapping gives "pdf,".
			context.setData("_dynamicViewReferer", view+",");
		}else{
			context.setState(1);
		}
	}

	public void setDefaultView(boolean defaultView) {
		this.defaultView = defaultView;
	}

	public void setViewMap(Map<String, String> viewMap) {
		this.viewMap = viewMap;
	}
}
