/*
 * Changes a compiled report in place before filling, by reflection on JasperReports base classes.
 * For Excel types it sets ignorePagination, zeroes the left, top and bottom margins, makes the
 * page height Integer.MAX_VALUE, drops the page footer when pagination is ignored, and stops group
 * headers reprinting on each page. For TXT and CSV it zeroes the title, page header, page footer
 * and summary band heights, leaving detail bands untouched.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.report.ReportType;

import java.lang.reflect.Field;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseBand;
import net.sf.jasperreports.engine.base.JRBaseReport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultBeforeFillReportInterceptor implements BeforeFillReportInterceptor {

    private Log logger = LogFactory.getLog(this.getClass());
    /**
     * Written into the report's ignorePagination field and also decides whether the page footer is
     * removed.
     */
    private boolean excelIgnorePagination = true;

    public void handle(Context context, ReportType reportType, JasperReport report) {
        if (reportType == ReportType.EXCEL2007 || reportType == ReportType.EXCEL97) {
            try {
                // These writes only work when the report is a JRBaseReport; the first failing step
                // skips every later write in this block.
                Field ignorePaginationField = JRBaseReport.class.getDeclaredField("ignorePagination");
                ignorePaginationField.setAccessible(true);
                ignorePaginationField.setBoolean(report, excelIgnorePagination);
                Field margin = JRBaseReport.class.getDeclaredField("leftMargin");
                margin.setAccessible(true);
                margin.setInt(report, 0);
                margin = JRBaseReport.class.getDeclaredField("topMargin");
                margin.setAccessible(true);
                margin.setInt(report, 0);
                margin = JRBaseReport.class.getDeclaredField("bottomMargin");
                margin.setAccessible(true);
                margin.setInt(report, 0);
                Field pageHeight = JRBaseReport.class.getDeclaredField("pageHeight");
                pageHeight.setAccessible(true);
                // The largest int as page height, so content is never split by page height.
                pageHeight.setInt(report, Integer.MAX_VALUE);
                if (excelIgnorePagination) {
                    Field pageFooter = JRBaseReport.class.getDeclaredField("pageFooter");
                    pageFooter.setAccessible(true);
                    pageFooter.set(report, null);
                }
            }
            catch (Throwable t) {
                // Only the message is logged, and the group loop below still runs.
                logger.error(t.getMessage());
            }
            if (null != report.getGroups()) {
                for (int i = 0; i < report.getGroups().length; i++) {
                    report.getGroups()[i].setReprintHeaderOnEachPage(false);

                }
            }
        }
        else if (reportType == ReportType.TXT || reportType == ReportType.CSV) {
            // 把高度置为0
            try {
                // One Field handle on JRBaseBand serves all four bands, so a band of another class
                // throws and the remaining bands keep their heights.
                Field height = JRBaseBand.class.getDeclaredField("height");
                height.setAccessible(true);
                JRBand title = report.getTitle();
                if (title != null) {
                    height.setInt(title, 0);
                }
                JRBand header = report.getPageHeader();
                if (header != null) {
                    height.setInt(header, 0);
                }
                JRBand footer = report.getPageFooter();
                if (footer != null) {
                    height.setInt(footer, 0);
                }
                JRBand summary = report.getSummary();
                if (summary != null) {
                    height.setInt(summary, 0);
                }
            }
            catch (Throwable t) {
                logger.error(t.getMessage());
            }
        }
    }

    public void setExcelIgnorePagination(boolean excelIgnorePagination) {
        this.excelIgnorePagination = excelIgnorePagination;
    }
}
