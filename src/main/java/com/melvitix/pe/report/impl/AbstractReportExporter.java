/*
 * Holds a replaceable ReportNameResolver, a DefaultReportNameResolver until the setter swaps it,
 * that subclasses read through the protected field.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.pe.report.ReportExporter;
import com.melvitix.pe.report.ReportNameResolver;

/*
 * 抽象报表导出器
 */
public abstract class AbstractReportExporter implements ReportExporter {

    protected ReportNameResolver reportNameResolver = new DefaultReportNameResolver();

    public AbstractReportExporter() {
    }

    public void setReportNameResolver(ReportNameResolver reportNameResolver) {
        this.reportNameResolver = reportNameResolver;
    }

}
