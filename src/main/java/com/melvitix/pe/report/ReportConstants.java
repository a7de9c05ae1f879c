/*
 * Holds string constants shared by the report package.
 */
package com.melvitix.pe.report;

public class ReportConstants {
    
    /**
     * Default data source name, as a fixed string key.
     */
    public static final String DEFAULT_DATASOURCE_NAME = "CSII_REPORT_DATASOURCE";
    
    public static final String CSII_APPLICATION_CONTEXT = "CSII_APPLICATION_CONTEXT";
    
    public static final String CSII_BUNDLE_CONTEXT = "CSII_BUNDLE_CONTEXT";
    
    public static final String CSII_RESOURCE_BUNDLE = "CSII_RESOURCE_BUNDLE";
    
    /**
     * Name for the report data list, the literal List.
     */
    public static final String REPORT_DATA_LIST_NAME = "List";
    
}
