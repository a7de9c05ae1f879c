/*
 * Builds a downloadable report with JasperReports from a request context. It reads the requested
 * output type from the `_Download` field and creates a matching exporter. Row data comes from a
 * context field, an OGNL expression or a session cache. One or several compiled templates are
 * found by locale and filled, with sub-reports and extra data sources passed in as report
 * parameters. Before filling, Excel outputs have some private layout fields rewritten by
 * reflection. The exported bytes are then either written into a configured directory or stored
 * back in the context with a file name and a view choice.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.ibs.action.CachedData;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.report.ReportCreator;
import com.melvitix.pe.report.impl.patch.JRPdfExporterPatchParameter;
import com.melvitix.pe.report.impl.patch.JRPdfPatchExporter;
import com.melvitix.pe.utils.IOUtil;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRPptxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.context.support.MessageSourceResourceBundle;
import org.springframework.core.io.Resource;

/**
 * Configured through its setters; `create` drives the whole flow and calls the template lookup,
 * data-source and export helpers below in a fixed order.
 */
public class ReportCreatorImpl extends ApplicationObjectSupport implements ReportCreator {
    /**
     * Context key; its value goes through `toBoolean`, and when true the PDF export is encrypted
     * with a fixed permissions mask.
     */
    private final static String FORBID_PDF_PRINT = "_ForbidPdfPrint";
    /**
     * Context key; its value goes through `toBoolean` and becomes the patched exporter's
     * remove-toolbar parameter.
     */
    private final static String HIDE_PDF_TOOLBAR = "_HidePdfToolBar";
    private final static Log logger = LogFactory.getLog(ReportCreatorImpl.class);

    /**
     * Separator and extension are joined to build template resource names; for example, name
     * "bill" and locale en_US give "bill_en_US.jasper".
     */
    private final static String SEPARATOR = "_";
    private final static String EXTENSION = ".jasper";
    /**
     * Default report parameter name under which a fresh data source over the row list is passed to
     * every filled template.
     */
    private static final String DEFAULT_DATASOURCE_NAME = "CSII_REPORT_DATASOURCE";
    /**
     * Key under which the Spring application context is handed to templates as a parameter.
     */
    private static final String CSII_APPLICATION_CONTEXT = "CSII_APPLICATION_CONTEXT";
    private static final String CSII_BUNDLE_CONTEXT = "CSII_BUNDLE_CONTEXT";
    /**
     * Key under which a resource bundle backed by the context's message source and locale is
     * handed to templates.
     */
    private static final String CSII_RESOURCE_BUNDLE = "CSII_RESOURCE_BUNDLE";
    /**
     * Maps lower-case file type to exporter class; `getExporter` builds a new instance from it on
     * every call.
     */
    private Map<String, Class<?>> exporters = new HashMap<String, Class<?>>();

    /**
     * Prefix put before every template name; the result is resolved as a resource of the
     * application context.
     */
    private String reportTemplatePath = "/WEB-INF/report/";
    /**
     * Context key, or an `ognl:` expression, for the row list; it is used only when the main-list
     * key yields null.
     */
    private String listFieldName = "List";

    /**
     * Fixed template base name; when null, the transaction id is the base name.
     */
    private String reportTemplate = null;
    private String reportDataSourceName = DEFAULT_DATASOURCE_NAME;
    /**
     * Read only by `createReportList`: when true, each template is filled from the row list,
     * otherwise from an empty source.
     */
    private boolean mainReportDataSource = false;
    /**
     * Checked first in `create`; if this key yields a list, the single-report path fills the main
     * report directly from it.
     */
    private String mainReportListFieldName = "_Main_List";
    /**
     * When true, `create` stores a view name derived from the download type; otherwise it sets the
     * context state instead.
     */
    private boolean defaultView = true;

    /**
     * Maps the value of the context field named by `resportNameField` to a template name that
     * overrides both `reportTemplate` and the transaction id.
     */
    private Map<String, String> reportNames = new HashMap<String, String>();
    private String resportNameField = "jasperreport";
    /**
     * Context key holding the base output file name; the transaction id is used when it is absent.
     */
    private String outReportNameField = "outreportname";
    /**
     * Optional mapping from download type to view name; types missing from it use the type itself.
     */
    private Map<String, String> viewMap = new HashMap<String, String>();
    /**
     * When true, Excel exports set `ignorePagination` on the loaded report and remove its page
     * footer.
     */
    private boolean excelIgnorePagination = true;
    /**
     * When true, a null or empty list becomes one empty map row; when false, `JREmptyDataSource`
     * is used instead.
     */
    private boolean addEmptyData = true;
    /**
     * 子报表（一个子报表多数据）
     */
    private Map<String, String> subreportMap = new HashMap<String, String>();
    /**
     * 主报表（多个子报表多数据）
     */
    private List<String> datasourceFieldNames = new ArrayList<String>();

    /**
     * When true, output is written to `reportFilePath` and nothing is put into the context for
     * download.
     */
    private boolean saveToReportFile = false;
    private String reportFilePath;

    public void setMainReportListFieldName(String mainReportListFieldName) {
        this.mainReportListFieldName = mainReportListFieldName;
    }

    public void setSaveToReportFile(boolean saveToReportFile) {
        this.saveToReportFile = saveToReportFile;
    }

    /**
     * The trailing separator lets `create` form the target as `reportFilePath + outname`; a null
     * argument fails here on `endsWith`.
     */
    public void setReportFilePath(String reportFilePath) {
        this.reportFilePath = reportFilePath;
        if (!this.reportFilePath.endsWith(File.separator)) {
            this.reportFilePath = this.reportFilePath + File.separator;
        }
    }

    public void setDatasourceFieldNames(List<String> datasourceFieldNames) {
        this.datasourceFieldNames = datasourceFieldNames;
    }

    public void setSubreportMap(Map<String, String> subreportMap) {
        this.subreportMap = subreportMap;
    }

    public void setViewMap(Map<String, String> viewMap) {
        this.viewMap = viewMap;
    }

    public void setOutReportNameField(String outReportNameField) {
        this.outReportNameField = outReportNameField;
    }

    public void setAddEmptyData(boolean addEmptyData) {
        this.addEmptyData = addEmptyData;
    }

    public void setExcelIgnorePagination(boolean excelIgnorePagination) {
        this.excelIgnorePagination = excelIgnorePagination;
    }

    public void setResportNameField(String resportNameField) {
        this.resportNameField = resportNameField;
    }

    public void setReportNames(Map<String, String> reportNames) {
        this.reportNames = reportNames;
    }

    public void setDefaultView(boolean defaultView) {
        this.defaultView = defaultView;
    }

    public void setMainReportDataSource(boolean mainReportDataSource) {
        this.mainReportDataSource = mainReportDataSource;
    }

    public void setReportDataSourceName(String reportDataSourceName) {
        this.reportDataSourceName = reportDataSourceName;
    }

    public void setReportTemplate(String reportTemplate) {
        this.reportTemplate = reportTemplate;
    }

    /**
     * Keys are lower case because `getExporter` lower-cases the requested type. "pdf" maps to the
     * patched exporter, which accepts the toolbar parameter used later.
     */
    public ReportCreatorImpl() {
        exporters.put("pdf", JRPdfPatchExporter.class);
        exporters.put("xls", JRXlsExporter.class);
        exporters.put("xlsx", JRXlsxExporter.class);
        exporters.put("rtf", JRRtfExporter.class);
        exporters.put("docx", JRDocxExporter.class);
        exporters.put("xml", JRXmlExporter.class);
        exporters.put("pptx", JRPptxExporter.class);
        exporters.put("txt", JRTextExporter.class);
        exporters.put("csv", JRCsvExporter.class);
        exporters.put("html", JRHtmlExporter.class);
    }

    public String getReportTemplatePath() {
        return reportTemplatePath;
    }

    public void setReportTemplatePath(String reportTemplatePath) {
        this.reportTemplatePath = reportTemplatePath;
    }

    public void setListFieldName(String listFieldName) {
        this.listFieldName = listFieldName;
    }

    /**
     * True whenever `_Download` is present, whatever its value; this matches the early return in
     * `create`.
     */
    public boolean isToBeCreated(Context context) {
        String downloadFlag = context.getString("_Download");

        return downloadFlag != null;
    }

    /**
     * There are three sources. With `dataFromCache`, the session cache's list is returned and the
     * field name is ignored. With the `ognl:` prefix, the five-character prefix is cut and the
     * rest is evaluated on the data map; for example, "ognl:result.rows" evaluates "result.rows",
     * and a non-List result throws. Otherwise the context value is cast to List, so a non-list
     * value raises ClassCastException.
     */
    @SuppressWarnings("rawtypes")
    private List getDataList(Context context, String listFieldName, boolean dataFromCache) {
        if (dataFromCache) {
            CachedData cachedData = (CachedData) context.getSessionAttribute("_CachedPageSessionData");
            return cachedData.list;
        } else if (listFieldName.startsWith("ognl:")) {
            String exp = listFieldName.substring(5);
            OgnlExpr ognl = new OgnlExpr();
            Object obj = ognl.execute(exp, context.getDataMap());
            if (obj instanceof List) {
                return (List) obj;
            } else {
                throw new PeRuntimeException("mca.report_need_List", new Object[] { exp });
            }
        } else {
            return (List) context.getData(listFieldName);
        }
    }

    /**
     * The source type is chosen from the first element only: a first element that is a Map gives a
     * map data source, anything else gives a bean source. Every call builds a new source, so
     * callers call it twice to get two independent cursors over one list.
     */
    private JRRewindableDataSource prepareDatasource(List dataList) {
        boolean isMap = true;
        if (dataList == null || dataList.size() <= 0) {
            if (!addEmptyData) {
                return new JREmptyDataSource();
            }

            // A single empty row lets the detail band print once, so the template still renders
            // when there is no data.
            dataList = new ArrayList();
            dataList.add(new HashMap());
            isMap = true;
        } else {
            isMap = (dataList.get(0) instanceof Map) ? true : false;
        }
        return (isMap) ? new JRMapCollectionDataSource(dataList) : new JRBeanCollectionDataSource(dataList);
    }

    /**
     * Returns false and does nothing when `_Download` is absent; otherwise it produces the report
     * and returns true. Failures are logged and rethrown as `PeRuntimeException` through `error`.
     */
    public boolean create(Context context, boolean dataFromCache) {
        String downloadFlag = context.getString("_Download");
        if (downloadFlag == null)
            return false;
        // The normalised flag serves both as the exporter key and as the file extension; for
        // example, " PDF " becomes "pdf".
        downloadFlag = downloadFlag.trim().toLowerCase();
        // `_Locale` must be set before any template lookup, because the `getTemplateSource`
        // methods read it back from the context.
        context.setData("_TrsCode", context.getTransactionId());
        context.setData("_Locale", context.getLocale());

        try {
            boolean myMainReportDatasource = false;
            // The main-list key never uses the cache. If it yields a list, the main report is
            // filled from it. Otherwise the ordinary list is only offered to templates as a
            // parameter, and the main report is filled with an empty source.
            List<?> data = getDataList(context, this.mainReportListFieldName, false);
            if (data == null) {
                data = getDataList(context, this.listFieldName, dataFromCache);
            } else {
                myMainReportDatasource = true;
            }
            // When the cache is used, the cached header entries are added so templates can read
            // them as parameters.
            Map params = context.getDataMap();
            if (dataFromCache) {
                CachedData cachedData = (CachedData) context.getSessionAttribute("_CachedPageSessionData");
                params.putAll(cachedData.header);
            }
            // The exporter is created before any template is loaded, so an unsupported type fails
            // early.
            JRExporter exporter = getExporter(downloadFlag);
            params.put(CSII_APPLICATION_CONTEXT, getApplicationContext());
            MessageSource messageSource = context.getMessageSource();
            params.put(CSII_RESOURCE_BUNDLE, new MessageSourceResourceBundle(messageSource, context.getLocale()));
            // Main-report parameters are a copy, so the sub-report and data-source entries added
            // below do not go into `params`; sub-report parameter maps copy `params` and so do not
            // include them either.
            Map mainreportParam = new HashMap(params);
            byte[] content = null;
            // Multi-report mode ignores `subreportMap` and `datasourceFieldNames` and fills each
            // numbered template with the same parameters.
            if (isReportList(context)) {
                List<InputStream> is = getTemplateSourceList(context);
                try {
                    content = createReportList(context, is, exporter, data, mainreportParam);
                } finally {
                    // Every opened template stream is closed, even when filling or export throws.
                    for (InputStream templateIs : is) {
                        IOUtil.closeInputStream(templateIs);
                    }
                }
            } else {
                // For example, the entry "detail" -> "ognl:rows" yields `Report_detail` (the
                // compiled sub-report), `Report_detail_PARAMS` and `Report_detail_DATASOURCE`.
                if (subreportMap != null && subreportMap.size() > 0) {
                    Iterator<String> it = subreportMap.keySet().iterator();
                    while (it.hasNext()) {
                        String subreportName = it.next();
                        String subList = subreportMap.get(subreportName);
                        InputStream subis = getTemplateSource(context, subreportName);
                        if (subis == null) {
                            throw new PeRuntimeException("sub report " + subreportName + " not exist");
                        }
                        try {

                            Map subreportParam = new HashMap();
                            subreportParam.putAll(params);
                            mainreportParam.put("Report_" + subreportName + "_PARAMS", subreportParam);
                            JasperReport subreport = (JasperReport) JRLoader.loadObject(subis);
                            mainreportParam.put("Report_" + subreportName, subreport);
                            // 每一个子报表添加一个对应的数据源
                            List dataList = getDataList(context, subList, false);
                            // Two sources over the same list: one goes into the sub-report's own
                            // parameter map, the other is passed for the main report to hand on,
                            // so neither consumes the other's rows.
                            JRRewindableDataSource ds = prepareDatasource(dataList);
                            JRRewindableDataSource subreportmaindatasource = prepareDatasource(dataList);
                            subreportParam.put(reportDataSourceName, ds);
                            mainreportParam.put("Report_" + subreportName + "_DATASOURCE", subreportmaindatasource);
                        } catch (Exception e) {
                            throw error(e, context);
                        } finally {
                            IOUtil.closeInputStream(subis);
                        }
                    }

                }

                // Each name yields a parameter named after the trimmed name, while the lookup uses
                // the untrimmed name; for example, " orders" is read as " orders" and published as
                // "orders_DATASOURCE".
                if (datasourceFieldNames != null && datasourceFieldNames.size() > 0) {
                    for (String subListFieldName : datasourceFieldNames) {
                        List dataList = getDataList(context, subListFieldName, false);
                        JRRewindableDataSource ds = prepareDatasource(dataList);
                        mainreportParam.put(subListFieldName.trim() + "_" + "DATASOURCE", ds);
                    }
                }

                // The main template is loaded only after all sub-report parameters are ready.
                InputStream in = getTemplateSource(context);
                try {
                    content = create(context, in, exporter, myMainReportDatasource, data, mainreportParam);
                } finally {
                    IOUtil.closeInputStream(in);
                }
            }
            // The file name is base, underscore, a 14-digit timestamp, dot and type; for example,
            // base "T001" gives "T001_" plus 14 digits plus ".pdf".
            String outname = context.getString(outReportNameField);
            if (outname == null) {
                outname = context.getTransactionId();
            }

            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
            outname = outname + "_" + sdf.format(date);
            outname = outname + "." + downloadFlag;
            // The directory is created on demand; the content is written under the file name built
            // above.
            if (saveToReportFile) {
                File path = new File(reportFilePath);
                if (!path.exists()) {
                    path.mkdirs();
                }
                FileOutputStream out = null;
                try {
                    File target = new File(reportFilePath + outname);
                    // Canonical paths stop a name taken from the context, such as one containing
                    // "../", from resolving outside the report directory.
                    if (!isWithinDirectory(path, target)) {
                        throw new IOException("invalid report file name: " + outname);
                    }
                    out = new FileOutputStream(target);
                    out.write(content);
                    out.flush();
                } catch (Exception e) {
                    throw error(e, context);
                } finally {
                    if (out != null) {
                        // A close failure is ignored so it cannot replace the result of the write
                        // or an earlier exception.
                        try {
                            out.close();
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                // Bytes and file name are left in the context under fixed keys for a later
                // download step.
                context.setData("DownloadFileContent", content);
                context.setData("DownloadFileName", outname);
                if (defaultView) {
                    // set view name
                    String view = downloadFlag;
                    if (viewMap != null) {
                        String v = viewMap.get(view);
                        if (v != null) {
                            view = v;
                        }
                    }
                    // The view name ends with a comma; for example, "pdf" with a viewMap entry
                    // "pdf" -> "pdfView" stores "pdfView,".
                    context.setData("_dynamicViewReferer", view + ",");
                } else {
                    context.setState(1);
                }
            }
        } catch (IOException e) {
            throw error(e, context);
        }

        return true;
    }

    /**
     * The separator is added before the prefix test, so directory "/reports" does not accept
     * "/reports2/a.pdf" merely because the strings share a prefix.
     */
    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * A new exporter is built per call because exporters keep the parameters set on them. A type
     * not in the map throws `not_support_report_type` with the requested type.
     */
    private JRExporter getExporter(String fileType) {
        Class<?> clazz = exporters.get(fileType.trim().toLowerCase());
        if (clazz != null) {
            try {
                return (JRExporter) clazz.newInstance();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new PeRuntimeException(e.getMessage());
            }
        } else {
            throw new PeRuntimeException("not_support_report_type", new Object[] { fileType });
        }
    }

    /**
     * Fills one template and exports it to memory. The `parameters` map is changed: the named data
     * source is put into it. `isMainDataSource` chooses between the row list and an empty source
     * for the main fill.
     */
    @SuppressWarnings("rawtypes")
    private byte[] create(Context context, InputStream jasperReportTemplateIs, JRExporter exporter,
            boolean isMainDataSource, List data, Map parameters) {

        try {
            // `ds` is exposed to the template as a parameter, while `mainds` is kept for the main
            // fill; both are separate cursors over `data`.
            JRRewindableDataSource ds = prepareDatasource(data);
            JRRewindableDataSource mainds = prepareDatasource(data);
            parameters.put(reportDataSourceName, ds);
            JasperReport report = (JasperReport) JRLoader.loadObject(jasperReportTemplateIs);
            // For Excel output, the reflection writes change only this loaded report object and
            // not the template resource. Any failure is logged and the fill continues with the
            // layout the template already has.
            if (exporter instanceof JRXlsExporter || exporter instanceof JRXlsxExporter) {
                try {

                    // With `ignorePagination` and zero margins, rows stack into one continuous
                    // sheet instead of page-sized blocks.
                    Field ignorePaginationField = JRBaseReport.class.getDeclaredField("ignorePagination");
                    ignorePaginationField.setAccessible(true);
                    ignorePaginationField.setBoolean(report, this.excelIgnorePagination);
                    // 去边界
                    Field margin = JRBaseReport.class.getDeclaredField("leftMargin");
                    margin.setAccessible(true);
                    margin.setInt(report, 0);
                    margin = JRBaseReport.class.getDeclaredField("topMargin");
                    margin.setAccessible(true);
                    margin.setInt(report, 0);

                    margin = JRBaseReport.class.getDeclaredField("bottomMargin");
                    margin.setAccessible(true);
                    margin.setInt(report, 0);
                    // 根据打印内容设置页面高为最大值，避免分页或打印不完整
                    Field pageHeight = JRBaseReport.class.getDeclaredField("pageHeight");
                    // The largest int height keeps the whole output on one page, so pagination
                    // does not split the content.
                    pageHeight.setAccessible(true);
                    pageHeight.setInt(report, Integer.MAX_VALUE);
                    if (this.excelIgnorePagination) {
                        // 忽略页脚
                        Field pageFooter = JRBaseReport.class.getDeclaredField("pageFooter");
                        pageFooter.setAccessible(true);
                        pageFooter.set(report, null);
                    }
                } catch (Throwable t) {
                    logger.error(t.getMessage());
                }
                // Group headers are not repeated, so they appear once in the sheet instead of once
                // per page.
                if (null != report.getGroups()) {
                    for (int i = 0; i < report.getGroups().length; i++) {
                        report.getGroups()[i].setReprintHeaderOnEachPage(false);
                    }
                }
            }

            // Fill the report
            JasperPrint print = JasperFillManager.fillReport(report, parameters, isMainDataSource ? mainds
                    : new JREmptyDataSource());

            // The whole export is held in memory before being returned as a byte array.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
            if (exporter instanceof JRXlsExporter || exporter instanceof JRXlsxExporter) {
                exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
                exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
                exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
                exporter.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
                // The `SHEET_NAME` parameter names the single sheet; it is cast to String, so
                // another type fails here.
                if (parameters.get("SHEET_NAME") != null)
                    exporter.setParameter(JRXlsExporterParameter.SHEET_NAMES, new String[] { (String) parameters
                            .get("SHEET_NAME") });
            }
            // The toolbar flag is always passed to the patched exporter. Encryption and the fixed
            // permission mask are set only when forbid-print is true.
            if (exporter instanceof JRPdfPatchExporter) {
                exporter.setParameter(JRPdfExporterPatchParameter.IS_REMOVE_PDF_TOOLBAR,
                        toBoolean(context.getData(HIDE_PDF_TOOLBAR)));
                boolean isForbidPrint = toBoolean(context.getData(FORBID_PDF_PRINT));
                if (isForbidPrint) {
                    exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
                    exporter.setParameter(JRPdfExporterParameter.PERMISSIONS, 0xFFFFF7FB);
                }
            }
            exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "utf-8");
            exporter.exportReport();
            return out.toByteArray();
        } catch (Exception e) {
            throw error(e, context);
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write `throw error(...)` and the
     * compiler sees the branch end. The transaction id appears in both the log and the message
     * arguments.
     */
    private PeRuntimeException error(Exception e, Context context) throws PeRuntimeException {
        logger.error("create " + context.getTransactionId() + " report error:" + e.getMessage(), e);
        return new PeRuntimeException("create_report_error", new Object[] { context.getTransactionId(), e.getMessage() });
    }

    /**
     * Null and other types give false. Strings use `Boolean.valueOf`, so "TRUE" and "true" give
     * true, while "yes" or "1" give false.
     */
    private Boolean toBoolean(Object obj) {
        if (obj == null) {
            return Boolean.FALSE;
        }
        if (obj.getClass() == Boolean.class || obj.getClass() == boolean.class) {
            return (Boolean) obj;
        } else if (obj instanceof String) {
            return Boolean.valueOf((String) obj);
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Each template is loaded and filled on its own with the same parameter map. The named data
     * source is replaced by a fresh one for each template. All prints are exported together as one
     * document through the print-list parameter.
     */
    @SuppressWarnings("rawtypes")
    private byte[] createReportList(Context context, List<InputStream> jasperReportTemplateIs, JRExporter exporter,
            List data, Map parameters) {
        try {
            List<JasperPrint> jsList = new ArrayList<JasperPrint>(jasperReportTemplateIs.size());
            for (InputStream in : jasperReportTemplateIs) {
                JRRewindableDataSource ds = prepareDatasource(data);
                JRRewindableDataSource mainds = prepareDatasource(data);
                parameters.put(reportDataSourceName, ds);
                JasperReport report = (JasperReport) JRLoader.loadObject(in);
                if (exporter instanceof JRXlsExporter || exporter instanceof JRXlsxExporter) {
                    try {

                        Field ignorePaginationField = JRBaseReport.class.getDeclaredField("ignorePagination");
                        ignorePaginationField.setAccessible(true);
                        ignorePaginationField.setBoolean(report, this.excelIgnorePagination);
                        // 去边界
                        Field margin = JRBaseReport.class.getDeclaredField("leftMargin");
                        margin.setAccessible(true);
                        margin.setInt(report, 0);
                        margin = JRBaseReport.class.getDeclaredField("topMargin");
                        margin.setAccessible(true);
                        margin.setInt(report, 0);

                        margin = JRBaseReport.class.getDeclaredField("bottomMargin");
                        margin.setAccessible(true);
                        margin.setInt(report, 0);
                        // 根据打印内容设置页面高为最大值，避免分页或打印不完整
                        Field pageHeight = JRBaseReport.class.getDeclaredField("pageHeight");
                        pageHeight.setAccessible(true);
                        pageHeight.setInt(report, Integer.MAX_VALUE);
                        if (this.excelIgnorePagination) {
                            // 忽略页脚
                            Field pageFooter = JRBaseReport.class.getDeclaredField("pageFooter");
                            pageFooter.setAccessible(true);
                            pageFooter.set(report, null);
                        }
                    } catch (Throwable t) {
                        logger.error(t.getMessage());
                    }
                    if (null != report.getGroups()) {
                        for (int i = 0; i < report.getGroups().length; i++) {
                            report.getGroups()[i].setReprintHeaderOnEachPage(false);
                        }
                    }
                }

                // Fill the report
                JasperPrint print = JasperFillManager.fillReport(report, parameters, mainReportDataSource ? mainds
                        : new JREmptyDataSource());
                // Prints are kept in template order, which is the order they appear in the
                // exported file.
                jsList.add(print);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
            // Passing a print list instead of a single print lets the exporter join the numbered
            // templates into one output.
            exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jsList);
            if (exporter instanceof JRXlsExporter || exporter instanceof JRXlsxExporter) {
                exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
                exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
                exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
                exporter.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
                if (parameters.get("SHEET_NAME") != null)
                    exporter.setParameter(JRXlsExporterParameter.SHEET_NAMES, new String[] { (String) parameters
                            .get("SHEET_NAME") });
            }
            if (exporter instanceof JRPdfPatchExporter) {
                exporter.setParameter(JRPdfExporterPatchParameter.IS_REMOVE_PDF_TOOLBAR,
                        toBoolean(context.getData(HIDE_PDF_TOOLBAR)));
                boolean isForbidPrint = toBoolean(context.getData(FORBID_PDF_PRINT));
                if (isForbidPrint) {
                    exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
                    exporter.setParameter(JRPdfExporterParameter.PERMISSIONS, 0xFFFFF7FB);
                }
            }
            exporter.exportReport();
            return out.toByteArray();
        } catch (Exception e) {
            throw error(e, context);
        }
    }

    /**
     * Resolves a sub-report template by locale. For example, with name "detail" and locale en_US
     * it tries "detail_en_US.jasper", then "detail_en.jasper", then "detail.jasper". It needs
     * `_Locale` in the context, which `create` sets.
     */
    protected InputStream getTemplateSource(Context context, String subreportName) throws IOException {
        Locale userLocale = (Locale) context.getData("_Locale");
        String source = reportTemplatePath + subreportName;
        Resource inputFile = null;
        String lang = userLocale.getLanguage();
        String country = userLocale.getCountry();
        // The length test skips the country step when the locale has no country; the language step
        // below does the same for an empty language.
        if (country.length() > 1) {
            String file = source + SEPARATOR + lang + SEPARATOR + country + EXTENSION;
            inputFile = getApplicationContext().getResource(file);
        }
        if (inputFile == null || !inputFile.exists()) {
            if (lang.length() > 1) {
                String file = source + SEPARATOR + lang + EXTENSION;
                inputFile = getApplicationContext().getResource(file);
            }
        }
        // The plain name is the last candidate, and its stream is opened without an existence
        // check.
        if (inputFile == null || !inputFile.exists()) {
            String file = source + EXTENSION;
            inputFile = getApplicationContext().getResource(file);
        }

        return inputFile.getInputStream();
    }

    /**
     * The main template base name comes from, in order of precedence: a `reportNames` match for
     * the name field, then `reportTemplate`, then the transaction id. The locale fallback is the
     * same as for sub-reports.
     */
    protected InputStream getTemplateSource(Context context) throws IOException {
        Locale userLocale = (Locale) context.getData("_Locale");
        String source = reportTemplatePath + ((reportTemplate != null) ? reportTemplate : context.getTransactionId());
        if (reportNames.get(context.getString(resportNameField)) != null) {
            source = reportTemplatePath + reportNames.get(context.getString(resportNameField));
        }
        Resource inputFile = null;
        String lang = userLocale.getLanguage();
        String country = userLocale.getCountry();
        if (country.length() > 1) {
            String file = source + SEPARATOR + lang + SEPARATOR + country + EXTENSION;
            inputFile = getApplicationContext().getResource(file);
        }
        if (inputFile == null || !inputFile.exists()) {
            if (lang.length() > 1) {
                String file = source + SEPARATOR + lang + EXTENSION;
                inputFile = getApplicationContext().getResource(file);
            }
        }
        if (inputFile == null || !inputFile.exists()) {
            String file = source + EXTENSION;
            inputFile = getApplicationContext().getResource(file);
        }

        return inputFile.getInputStream();
    }

    /**
     * Multi-report mode is on only when `_MultiReports` equals "true", ignoring case.
     */
    protected boolean isReportList(Context context) {
        return "true".equalsIgnoreCase(context.getString("_MultiReports"));
    }

    /**
     * Loads numbered templates starting at 1, each with the locale fallback; for example
     * "bill_1_en_US.jasper", "bill_1_en.jasper", "bill_1.jasper", then the same for 2. The streams
     * are returned open, and the caller must close them.
     */
    protected List<InputStream> getTemplateSourceList(Context context) throws IOException {
        Locale userLocale = (Locale) context.getData("_Locale");
        String lang = userLocale.getLanguage();
        String country = userLocale.getCountry();
        String source = (reportTemplate != null) ? reportTemplate : context.getTransactionId();
        source = reportTemplatePath + source;
        if (reportNames.get(context.getString(resportNameField)) != null) {
            source = reportTemplatePath + reportNames.get(context.getString(resportNameField));
        }
        List<InputStream> is = new ArrayList<InputStream>();
        // At most 100 numbered templates are tried.
        for (int i = 0; i < 100; i++) {
            Resource inputFile = null;
            if (country.length() > 1) {
                String file = source + SEPARATOR + (i + 1) + SEPARATOR + lang + SEPARATOR + country + EXTENSION;
                inputFile = getApplicationContext().getResource(file);
            }
            if (inputFile == null || !inputFile.exists()) {
                if (lang.length() > 1) {
                    String file = source + SEPARATOR + (i + 1) + SEPARATOR + lang + EXTENSION;
                    inputFile = getApplicationContext().getResource(file);
                }
            }
            if (inputFile == null || !inputFile.exists()) {
                String file = source + SEPARATOR + (i + 1) + EXTENSION;
                inputFile = getApplicationContext().getResource(file);
            }
            InputStream in = null;
            if (inputFile != null && inputFile.exists()) {
                in = inputFile.getInputStream();
            }
            if (in != null) {
                is.add(in);
            } else {
                // The first missing number ends the search; for example, with files 1, 2 and 4,
                // only 1 and 2 are loaded.
                break;
            }
        }
        // Finding no template at all is an error, so `createReportList` never receives an empty
        // list.
        if (is.isEmpty()) {
            throw new PeRuntimeException("report template file " + source + "not found!");
        }
        return is;
    }

}
