/*
 * Attaches the report bytes and the resolved file name to the context data, then submits the whole
 * data map through the injected Transport. A CommunicationException is logged and rethrown as a
 * PeRuntimeException carrying the same message key and arguments.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.report.ReportType;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmailReportExporter extends AbstractReportExporter {
	
	private static final Log logger = LogFactory.getLog(EmailReportExporter.class);
	
	protected Transport emailSender;

	public void exportReport(Context context, ReportType reportType, byte[] reportData) {
		context.setData("EmailAttachmentContent", reportData);
		context.setData("EmailAttachmentFileName", reportNameResolver.resolve(context, reportType));
		try {
			// emailSender must be set first; the transport receives the full map, including the
			// two attachment entries set just above.
			emailSender.submit(context.getDataMap());
		} catch (CommunicationException e) {
			logger.error(e.getMessage(), e);
			throw new PeRuntimeException(e.getMessageKey(), e.getArgs());
		}
	}

	public void setEmailSender(Transport emailSender) {
		this.emailSender = emailSender;
	}
}
