/*
 * A contract that passes already rendered report bytes of a given type onward.
 */
package com.melvitix.pe.report;

import com.melvitix.pe.core.Context;

public interface ReportExporter {
    
    void exportReport(Context context, ReportType reportType, byte[] reportBytes);
}
