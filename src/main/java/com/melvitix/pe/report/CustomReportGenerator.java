/*
 * Declares a contract that renders a report for a context into bytes of the requested type.
 */
package com.melvitix.pe.report;

import com.melvitix.pe.core.Context;

public interface CustomReportGenerator {
    
    byte[] generate(Context context,ReportType reportType);
    
}
