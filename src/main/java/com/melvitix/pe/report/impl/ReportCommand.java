package com.melvitix.pe.report.impl;

import com.melvitix.pe.chain.Command;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.report.ReportCreator;

import java.util.Map;

/**
 * Chain command placed after the transaction's actions: when the request asks for a download
 * (_Download), the report creator turns the transaction's data into the report.
 */
public class ReportCommand implements Command {

	private ReportCreator reportCreator;

	public boolean execute(Context context, Map configs) throws PeException {
		if (reportCreator.isToBeCreated(context)) {
			reportCreator.create(context, false);
		}
		return false;
	}

	public void setReportCreator(ReportCreator reportCreator) {
		this.reportCreator = reportCreator;
	}
}
