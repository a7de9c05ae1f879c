/*
 * A contract that opens a report template as a stream keyed by transCode; opening it may throw
 * IOException.
 */
package com.melvitix.pe.report;

import com.melvitix.pe.core.Context;

import java.io.IOException;
import java.io.InputStream;

public interface ReportTemplateLoader {

    public InputStream loadReportTemplate(Context context, String transCode) throws IOException;
}
