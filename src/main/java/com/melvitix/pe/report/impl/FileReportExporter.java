/*
 * Writes the report bytes to a file under reportFilePath, named by the resolver. It first checks
 * that the canonical target lies inside that directory. The setter adds a trailing separator and
 * creates the directory tree.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.report.ReportType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileReportExporter extends AbstractReportExporter {
	private String reportFilePath;
	
	public void exportReport(Context context, ReportType reportType, byte[] reportData) {
		String outname = reportNameResolver.resolve(context, reportType);
		
		FileOutputStream out = null;
		try{
			File target = new File(reportFilePath + outname);
			// A target outside the base directory is skipped without writing and without raising
			// an error.
			if(!isInReportFilePath(target)){
				return;
			}
			out = new FileOutputStream(target);
			out.write(reportData);
			out.flush();
		}catch(Exception e){
			// Any failure is wrapped with the report name; errors while closing are ignored.
			throw new RuntimeException("Could not write report " + outname, e);
		}finally{
			if(out != null){
				try{
					out.close();
				}catch(Exception e){
				}
			}
		}
	}

	private boolean isInReportFilePath(File target) throws IOException {
		// Canonical paths resolve ".." and links. The trailing separator keeps a sibling such as
		// /data/rep2 from matching the base /data/rep.
		String base = new File(reportFilePath == null ? "" : reportFilePath).getCanonicalPath();
		if(!base.endsWith(File.separator)){
			base += File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	/**
	 * Must not be null.
	 */
	public void setReportFilePath(String reportFilePath) {
		this.reportFilePath = reportFilePath;
		if(!this.reportFilePath.endsWith(File.separator)){
			this.reportFilePath += File.separator;
		}
		
		File path = new File(this.reportFilePath);
		if(!path.exists()){
			path.mkdirs();
		}
	}
}
