/*
 * Finds a compiled .jasper template for the caller's locale and returns a stream for the first
 * candidate name that resolves. getTemplateFiles builds the candidates from most to least
 * specific. loadReportTemplate walks them and, for each name, tries in turn the class, its class
 * loader, the thread context class loader, the Spring application context and the file system. The
 * prefix comes from reportTemplatePath, normalized by its setter.
 */
package com.melvitix.pe.report.impl;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.report.ReportTemplateLoader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

public class DefaultReportTemplateLoader implements ReportTemplateLoader, ApplicationContextAware {
	
	private static final String SEPARATOR = "_";
	private static final String EXTENSION = ".jasper";
	private ApplicationContext applicationContext;
	private String reportTemplatePath = "/WEB-INF/report/";
	
	/**
	 * With the default path, file "bill" and locale zh_CN, this gives
	 * /WEB-INF/report/bill_zh_CN.jasper, then bill_zh.jasper, then bill.jasper; with no locale
	 * only the last.
	 */
	private List<String> getTemplateFiles(Context context, String templateFile){
		List<String> list = new ArrayList<String>();
		Locale userLocale = context.getLocale();
		String source = reportTemplatePath + templateFile;
		String lang = null;
		String country = null;
		if (userLocale != null){
			lang = userLocale.getLanguage();
			country = userLocale.getCountry();
		}
		if (country != null && country.length() > 1){
			list.add(source + SEPARATOR + lang + SEPARATOR + country + EXTENSION);
		}
		if (lang != null && lang.length() > 1){
			list.add(source + SEPARATOR + lang + EXTENSION);
		}
		list.add(source + EXTENSION);
		return list;
	}
	
	public InputStream loadReportTemplate(Context context, String templateFile) throws IOException {
		Assert.notNull(templateFile, "report template file is null");
		
		List<String> templateFiles = getTemplateFiles(context, templateFile);
		for (String name : templateFiles) {
			// The first non-null stream wins and the caller becomes responsible for closing it.
			InputStream in = this.getClass().getResourceAsStream(name);
			if (in != null) {
				return in;
			}
			in = this.getClass().getClassLoader().getResourceAsStream(name);
			if (in != null) {
				return in;
			}
			in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
			if (in != null) {
				return in;
			}
			
			// Only used once Spring has injected a context; the resource is opened only if it
			// reports that it exists.
			if(applicationContext != null){
				Resource resource = applicationContext.getResource(name);
				if(resource != null && resource.exists()){
					in = resource.getInputStream();
					if(in != null){
						return in;
					}
				}
			}
			
			// Last resort treats the name as a plain file path; a missing file is ignored so the
			// next candidate is tried.
			if(in == null){// 如果是在操作系统的文件系统中的路径
				try{
					in = new FileInputStream(name);
					if(in != null){
						return in;
					}
				}catch(FileNotFoundException e){
				}
			}
		}
		
		// Reached when no candidate was found by any lookup, so callers must handle null.
		return null;
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * The argument must not be null. Backslashes become slashes and a trailing slash is added, so
	 * "C:\rep" becomes "C:/rep/" and concatenation with the template name forms a path.
	 */
	public void setReportTemplatePath(String reportTemplatePath) {
		this.reportTemplatePath = reportTemplatePath;
		this.reportTemplatePath = this.reportTemplatePath.replace('\\', '/');
		if(!this.reportTemplatePath.endsWith("/")){
			this.reportTemplatePath += "/";
		}
	}
}
