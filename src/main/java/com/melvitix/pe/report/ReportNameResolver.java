/*
 * A contract that derives a report name string from a context and a report type.
 */
package com.melvitix.pe.report;

import com.melvitix.pe.core.Context;

public interface ReportNameResolver {
    
    String resolve(Context context, ReportType reportType);
}
