/*
 * Turns a request context into a downloadable JasperReports document when the context carries a
 * _Download value naming a report type. create resolves the type and first tries a custom
 * generator keyed by type and transaction id. Otherwise it takes a JRExporter from ExporterMap,
 * gathers rows from a context key, an OGNL expression or the session page cache, and copies the
 * context data map into fill parameters. It then fills either a numbered series of templates into
 * one print list, or a single template with configured subreports and extra data sources.
 * Interceptors adjust the compiled report before fill and the exporter parameters before export,
 * and the bytes go to the configured ReportExporter.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.ibs.action.CachedData;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.report.CustomReportGenerator;
import com.melvitix.pe.report.ReportCreator;
import com.melvitix.pe.report.ReportExporter;
import com.melvitix.pe.report.ReportTemplateLoader;
import com.melvitix.pe.report.ReportType;
import com.melvitix.pe.utils.IOUtil;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.springframework.context.MessageSource;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.context.support.MessageSourceResourceBundle;

public class AdvancedReportCreatorImpl extends ApplicationObjectSupport implements ReportCreator {
	private ReportTemplateLoader reportTemplateLoader = new DefaultReportTemplateLoader();

	private BeforeFillReportInterceptor beforeFillReportInterceptor = new DefaultBeforeFillReportInterceptor();

	private BeforeExportReportInterceptor beforeExportReportInterceptor = new DefaultBeforeExportReportInterceptor();

	private ReportExporter reportExporter = new DownloadReporExporter();

	private ExporterMap exporterMap = new ExporterMap();

	/**
	 * Context key, or ognl: expression, for the report rows; used only when the main-list key
	 * resolves to null.
	 */
	private String listFieldName = "List";

	/**
	 * Fixed template name; when null the transaction id names the template.
	 */
	private String reportTemplate = null;

	/**
	 * Parameter key under which every fill gets a fresh data source over the rows, so templates
	 * can read rows through a parameter even when filled from an empty data source.
	 */
	private String reportDataSourceName = "CSII_REPORT_DATASOURCE";

	/**
	 * Read only by the multi-template path: true fills each template from the rows, false from a
	 * JREmptyDataSource.
	 */
	private boolean mainReportDataSource = false;

	/**
	 * Checked first; a non-null list here makes the single-template path fill the main report
	 * directly from these rows.
	 */
	private String mainReportListFieldName = "_Main_List";

	/**
	 * Maps the context value under resportNameField to a template name that overrides both
	 * reportTemplate and the transaction id.
	 */
	private Map<String, String> reportNames = new HashMap<String, String>();

	private String resportNameField = "jasperreport";
	
	/**
	 * For null or empty rows: true gives a data source with one empty map row, false gives a
	 * JREmptyDataSource.
	 */
	private boolean addEmptyData = true;
	
	/**
	 * Subreport template name mapped to the key or ognl: expression holding that subreport's rows.
	 */
	private Map<String,String> subreportMap = new HashMap<String,String>();
	
	/**
	 * List keys each exposed to the main report as an extra parameter named key plus _DATASOURCE.
	 */
	private List<String> datasourceFieldNames = new ArrayList<String>();
	
	/**
	 * Keyed by the report type's string form, a slash and the transaction id; null skips custom
	 * generation entirely.
	 */
	private Map<String, CustomReportGenerator> customReportGeneratorMap;
	
	@SuppressWarnings("unchecked")
	public void setCustomReportGenerators(@SuppressWarnings("rawtypes") Map customReportGenerators)
	{
		this.customReportGeneratorMap = customReportGenerators;
	}

	public void setMainReportListFieldName(String mainReportListFieldName) {
		this.mainReportListFieldName = mainReportListFieldName;
	}

	public void setDatasourceFieldNames(List<String> datasourceFieldNames) {
		this.datasourceFieldNames = datasourceFieldNames;
	}

	public void setSubreportMap(Map<String, String> subreportMap) {
		this.subreportMap = subreportMap;
	}

	public void setAddEmptyData(boolean addEmptyData) {
		this.addEmptyData = addEmptyData;
	}

	public void setResportNameField(String resportNameField) {
		this.resportNameField = resportNameField;
	}

	public void setReportNames(Map<String, String> reportNames) {
		this.reportNames = reportNames;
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

	public void setListFieldName(String listFieldName) {
		this.listFieldName = listFieldName;
	}

	@Override
	public boolean isToBeCreated(Context context) {
		// Any non-null _Download value qualifies here, while create still returns false when that
		// value resolves to no report type.
		String downloadFlag = context.getString("_Download");
		return downloadFlag != null;
	}

	@SuppressWarnings("unchecked")
	private List<?> getDataList(Context context, String listFieldName, boolean dataFromCache) {
		List<?> returnData = null;
		if (dataFromCache) {
			// The cache path ignores listFieldName and takes the rows from the session's cached
			// page data, so that session attribute must be present.
			CachedData cachedData = (CachedData) context.getSessionAttribute("_CachedPageSessionData");
			returnData = (List<?>) cachedData.list;
		}
		else {
			// An ognl: prefix evaluates the rest against the context data map, e.g. ognl:a.b
			// evaluates a.b; a non-List result is rejected with mca.report_need_List.
			if (listFieldName.startsWith("ognl:")) {
				String exp = listFieldName.substring(5);
				OgnlExpr ognl = new OgnlExpr();
				Object obj = ognl.execute(exp, context.getDataMap());
				if (obj instanceof List) {
					returnData = (List<?>) obj;
				}
				else {
					throw new PeRuntimeException("mca.report_need_List", new Object[]{exp});
				}
			}
			else {
				// A plain key is read from context data; a stored value that is not a List fails
				// with ClassCastException.
				returnData = (List<?>) context.getData(listFieldName);
			}
		}
		return returnData;

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private JRRewindableDataSource prepareDatasource(List dataList) {
		// The first row decides the access style for all rows: a Map gives map-keyed fields,
		// anything else gives bean properties.
		boolean isMap = true;
		if (dataList == null || dataList.size() <= 0) {
			isMap = true;
			// 结果为空时，addEmptyData为true则补一条空记录，否则使用空数据源
			if(!addEmptyData){
				return new JREmptyDataSource();
			}
			// A new list replaces the input, so the caller's empty list is never modified.
			dataList = new ArrayList<Object>();
			dataList.add(new HashMap());
		} else if (dataList.get(0) instanceof Map) {
			isMap = true;
		} else {
			isMap = false;
		}
		return isMap ? new JRMapCollectionDataSource(dataList) : new JRBeanCollectionDataSource(dataList);
	}

	protected ReportType resovleReportType(Context context) {
		// Trimmed and lower-cased before lookup, so " PDF " and "pdf" resolve alike.
		String downloadFlag = context.getString("_Download");
		if (downloadFlag != null) {
			downloadFlag = downloadFlag.trim().toLowerCase();
			return ReportType.fromString(downloadFlag);
		}
		return null;
	}

	/**
	 * Logs with the transaction id and returns the wrapped exception instead of throwing it, so
	 * callers write throw error(...).
	 */
	private PeRuntimeException error(Exception e, Context context) throws PeRuntimeException {
		logger.error("create " + context.getTransactionId() + " report error:" + e.getMessage(), e);
		return new PeRuntimeException("create_report_error", new Object[]{context.getTransactionId(), e.getMessage()});
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean create(Context context, boolean dataFromCache) {
		ReportType reportType = resovleReportType(context);
		if (reportType == null) {
			// normal business page
			return false;
		}
		// A generator that returns null content falls through to the Jasper path below.
		if (this.customReportGeneratorMap != null) {
			CustomReportGenerator customGen = this.customReportGeneratorMap.get(reportType + "/" + context.getTransactionId());
			if (customGen != null) {
				byte[] content = customGen.generate(context, reportType);
				if (content != null) {
					reportExporter.exportReport(context, reportType, content);
					return true;
				}
			}
		}
		// report page, then generate the report
		// download for download (Excel/pdf/doc etc)
		JRExporter exporter = exporterMap.getExporter(reportType);
		if (exporter == null) {
			throw new PeRuntimeException("not_support_report_type", new Object[]{reportType.toString(), context.getTransactionId()});
		}
		try {
			boolean myMainReportDatasource = false;
			// The main list is always read from context data, never the cache. If it resolves, the
			// single template fills from those rows; otherwise rows come from listFieldName or the
			// cache and reach the template only through the reportDataSourceName parameter.
			List<?> data = getDataList(context, mainReportListFieldName, false);
			if (data == null) {
				data = getDataList(context, listFieldName, dataFromCache);
			} else {
				myMainReportDatasource = true;
			}
			Map params = context.getDataMap();
			// Cached header entries are merged in, overriding same-named keys already in the data
			// map.
			if (dataFromCache) {
				CachedData cachedData = (CachedData) context.getSessionAttribute("_CachedPageSessionData");
				params.putAll(cachedData.header);
			}
			// Templates reach Spring beans and localized messages through these two parameter
			// keys.
			params.put("CSII_APPLICATION_CONTEXT", getApplicationContext());
			MessageSource messageSource = context.getMessageSource();
			if (messageSource != null) {
				params.put("CSII_RESOURCE_BUNDLE", new MessageSourceResourceBundle(messageSource, context.getLocale()));
			}
			// Copied before any Report_* or _DATASOURCE entry is added, so the subreport parameter
			// maps built from params never contain the main report's entries.
			Map mainreportParam = new HashMap(params);
			byte[] content = null;
			// _MultiReports=true selects the numbered-template path, where subreportMap and
			// datasourceFieldNames are not applied.
			if (this.isReportList(context)) {
				List<InputStream> templateInputStreamList = getTemplateSourceList(context);
				try {
					content = createReportList(reportType, context, templateInputStreamList, exporter, data, mainreportParam);
				}
				finally {
					// Every opened template stream is closed even when filling or export fails.
					for (InputStream tin : templateInputStreamList) {
						IOUtil.closeInputStream(tin);
					}
				}
			}
			else {
				// For a subreport named detail, the main report gets Report_detail (the compiled
				// template), Report_detail_PARAMS (params plus a data source under
				// reportDataSourceName) and Report_detail_DATASOURCE.
				if (subreportMap!=null && subreportMap.size() > 0) {
					Iterator<String> it  = subreportMap.keySet().iterator();
					while (it.hasNext()) {
						String subreportName = it.next();
						String subList = subreportMap.get(subreportName);
						InputStream subis = getTemplateSource(context, subreportName);
						// A configured subreport whose template cannot be loaded aborts the whole
						// report.
						if (subis == null) {
							throw new PeRuntimeException("sub report "+subreportName + " not exist");
						}
						try {
							Map subreportParam = new HashMap();
							subreportParam.putAll(params);
							mainreportParam.put("Report_"+subreportName + "_PARAMS", subreportParam);
							JasperReport subreport = (JasperReport) JRLoader.loadObject(subis);
							mainreportParam.put("Report_"+subreportName, subreport);
							List dataList = getDataList(context, subList, false);
							JRRewindableDataSource ds = prepareDatasource(dataList);
							// Separate data sources over the same rows, so consuming one does not
							// exhaust the other.
							JRRewindableDataSource subreportmaindatasource = prepareDatasource(dataList);
							subreportParam.put(reportDataSourceName, ds);
							mainreportParam.put("Report_"+subreportName+"_DATASOURCE", subreportmaindatasource);
						}
						catch (JRException e) {
							throw this.error(e, context);
						}
						finally {
							IOUtil.closeInputStream(subis);
						}
					}
				}
				// The parameter name uses the trimmed key while the lookup uses it untrimmed, e.g.
				// " Items " reads key " Items " and sets Items_DATASOURCE.
				if (datasourceFieldNames!=null && datasourceFieldNames.size() > 0) {
					for (String subListFieldName : datasourceFieldNames) {
						List dataList = getDataList(context, subListFieldName, false);
						JRRewindableDataSource ds = prepareDatasource(dataList);
						mainreportParam.put(subListFieldName.trim()+"_DATASOURCE", ds);
					}
				}
				InputStream in = getTemplateSource(context);
				try {
					content = create(reportType, context, in, exporter, myMainReportDatasource, data,mainreportParam);
				}
				finally {
					IOUtil.closeInputStream(in);
				}
			}
			// Both paths end here with the exported byte array.
			reportExporter.exportReport(context, reportType, content);
			return true;
		}
		catch (Exception e) {
			throw this.error(e, context);
		}
	}

	/**
	 * Loads the compiled template, lets the fill interceptor adjust it, fills it with parameters,
	 * and exports into an in-memory buffer.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private byte[] create(ReportType reportType, Context context, InputStream jasperReportTemplateIs,
			JRExporter exporter, boolean isMainDataSource, List data, Map parameters) {
		try {
			// ds always goes under reportDataSourceName; mainds feeds the fill only when
			// isMainDataSource is true, otherwise a JREmptyDataSource does.
			JRRewindableDataSource ds = prepareDatasource(data);
			JRRewindableDataSource mainds = prepareDatasource(data);
			parameters.put(reportDataSourceName, ds);

			JasperReport report = (JasperReport) JRLoader.loadObject(jasperReportTemplateIs);
			if (beforeFillReportInterceptor != null) {
				beforeFillReportInterceptor.handle(context, reportType, report);
			}
			JasperPrint print = JasperFillManager.fillReport(report, parameters, isMainDataSource ? mainds
					: (new JREmptyDataSource()));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
			// Interceptor entries are set last, so they override any same-keyed parameter set
			// above.
			if (beforeExportReportInterceptor != null) {
				// The returned map is iterated directly, so an interceptor must return a map,
				// possibly empty, never null.
				Map<JRExporterParameter, Object> newParam = beforeExportReportInterceptor.handle(context, reportType);
				Iterator<Map.Entry<JRExporterParameter, Object>> it = newParam.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<JRExporterParameter, Object> entry = it.next();
					exporter.setParameter(entry.getKey(), entry.getValue());
				}
			}
			exporter.exportReport();
			return out.toByteArray();
		}
		catch (Exception e) {
			throw this.error(e, context);
		}
	}

	/**
	 * Fills every template with the same parameter map and rows, using fresh data sources each
	 * time, then exports all prints in order as one document; three templates give one file
	 * holding three prints.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private byte[] createReportList(ReportType reportType, Context context, List<InputStream> jasperReportTemplateIs, JRExporter exporter,
			List data, Map parameters) {
		try {
			List<JasperPrint> jsList = new ArrayList<JasperPrint>(jasperReportTemplateIs.size());
			for (InputStream in : jasperReportTemplateIs) {
				JRRewindableDataSource ds = prepareDatasource(data);
				JRRewindableDataSource mainds = prepareDatasource(data);
				// Replaces the previous template's data source, so each fill reads the rows from
				// the start.
				parameters.put(reportDataSourceName, ds);
				JasperReport report = (JasperReport) JRLoader.loadObject(in);
				if (beforeFillReportInterceptor != null) {
					beforeFillReportInterceptor.handle(context, reportType, report);
				}
				// Follows the mainReportDataSource setting, not whether a main list was found.
				JasperPrint print = JasperFillManager.fillReport(report, parameters,
						(mainReportDataSource) ? mainds : new JREmptyDataSource());
				jsList.add(print);
			}
			// do export
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// prepare the print list and parameter map

			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
			exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jsList);
			if (beforeExportReportInterceptor != null) {
				Map<JRExporterParameter, Object> newParam = beforeExportReportInterceptor.handle(context, reportType);
				Iterator<Map.Entry<JRExporterParameter, Object>> it = newParam.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<JRExporterParameter, Object> entry = it.next();
					exporter.setParameter(entry.getKey(), entry.getValue());
				}
			}
			exporter.exportReport();
			return out.toByteArray();
		}
		catch (Exception e) {
			throw this.error(e, context);
		}
	}

	protected InputStream getTemplateSource(Context context,String reportName) throws IOException {
		return reportTemplateLoader.loadReportTemplate(context, reportName);
	}

	protected InputStream getTemplateSource(Context context) throws IOException {
		// Name precedence: the reportNames entry for the context's resportNameField value, then
		// reportTemplate, then the transaction id.
		String source = (reportTemplate != null) ? reportTemplate : context.getTransactionId();
		if (reportNames.get(context.getString(resportNameField)) != null) {
			source = reportNames.get(context.getString(resportNameField));
		}

		return reportTemplateLoader.loadReportTemplate(context, source);
	}

	protected boolean isReportList(Context context) {
		// Case-insensitive; any other value, or none, means a single template.
		return "true".equalsIgnoreCase(context.getString("_MultiReports"));
	}

	protected List<InputStream> getTemplateSourceList(Context context) throws IOException {
		String source = (reportTemplate != null) ? reportTemplate : context.getTransactionId();
		if (reportNames.get(context.getString(resportNameField)) != null) {
			source = reportNames.get(context.getString(resportNameField));
		}
		List<InputStream> is = new ArrayList<InputStream>();
		// Probes source_1, source_2 and so on, stopping at the first missing one and after 100 at
		// most; rpt_1 and rpt_2 present but rpt_3 missing gives two streams, and rpt_4 is never
		// tried.
		for (int i = 0; i < 100; i++) {
			InputStream in = reportTemplateLoader.loadReportTemplate(context, source + "_" + (i + 1));
			if (in == null) {
				break;
			}
			is.add(in);
		}
		// Missing even the first numbered template is an error.
		if (is.isEmpty()) {
			throw new PeRuntimeException("report template " + source + " file not found!");
		}
		return is;
	}


	public void setReportTemplateLoader(ReportTemplateLoader reportTemplateLoader) {
		this.reportTemplateLoader = reportTemplateLoader;
	}

	public void setBeforeFillReportInterceptor(BeforeFillReportInterceptor beforeFillReportInterceptor) {
		this.beforeFillReportInterceptor = beforeFillReportInterceptor;
	}

	public void setBeforeExportReportInterceptor(BeforeExportReportInterceptor beforeExportReportInterceptor) {
		this.beforeExportReportInterceptor = beforeExportReportInterceptor;
	}

	public void setReportExporter(ReportExporter reportExporter) {
		this.reportExporter = reportExporter;
	}

}
