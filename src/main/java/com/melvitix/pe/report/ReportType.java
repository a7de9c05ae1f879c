/*
 * Enumerates report output formats, each tied to its lowercase file extension, with a lookup from
 * the extension back to the constant.
 */
package com.melvitix.pe.report;

public enum ReportType {
    PDF("pdf"),
    EXCEL97("xls"),
    EXCEL2007("xlsx"),
    RTF("rtf"),
    WORD2007("docx"),
    PPT2007("pptx"),
    XML("xml"),

    TXT("txt"),

    CSV("csv"),

    HTML("html");

    private final String type;

    private ReportType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches the exact string case-sensitively, so "xlsx" gives EXCEL2007, while "XLSX", an
     * unknown value or null returns null; equals is called on each literal, so null input does not
     * throw.
     */
    public static ReportType fromString(String pType) {
        if ("pdf".equals(pType)) {
            return PDF;
        } else if ("xls".equals(pType)) {
            return EXCEL97;
        } else if ("xlsx".equals(pType)) {
            return EXCEL2007;
        } else if ("rtf".equals(pType)) {
            return RTF;
        } else if ("docx".equals(pType)) {
            return WORD2007;
        } else if ("pptx".equals(pType)) {
            return PPT2007;
        } else if ("xml".equals(pType)) {
            return XML;
        } else if ("txt".equals(pType)) {
            return TXT;
        } else if ("csv".equals(pType)) {
            return CSV;
        } else if ("html".equals(pType)) {
            return HTML;
        }
        return null;
    }

    /**
     * Returns the extension rather than the constant name, so fromString(t.toString()) returns t
     * for every constant.
     */
    public String toString() {
        return type;
    }

}
