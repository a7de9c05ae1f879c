/*
 * Gathers the string keys and numeric codes shared across the framework: system and validation
 * message keys, session and context variable names, status codes, channel names, page and format
 * names, paging field names and file-type extensions. The class is abstract and holds only static
 * final fields. Each one is a compile-time constant, so the Java compiler copies its value into
 * every class that uses it, and changing a value here means recompiling those classes too.
 */
package com.melvitix.pe.core;

/**
 * The class is used for all constants.<br>
 *
 */
public abstract class Constants{

    //-------------------------------------
    // System error keys
    //-------------------------------------
    public static final String UNSUPPORTED_METHOD = "system.unsupported_method";
    /**
     * System keys share the system. prefix; renaming a constant keeps its value, while editing the
     * string changes the key itself.
     */
    public static final String UNDEFINED_TRANSACTION = "system.undefined_transaction";
    public static final String PLACEHOLDER_ERROR = "system.placeholders_error";
    public static final String EXECUTABLE_MISMATCH = "system.executable_mismatch";
    public static final String INVALID_FAILURE_REGISTRY = "system.invalid_failure_registry";
    public static final String RUNTIME_TYPE_MISMATCH = "system.runtime_type_mismatch";

    //-------------------------------------
    // Validation keys
    //-------------------------------------
    public static final String VALIDATION_PATTERN_MISMATCH = "validation.pattern_mismatch";
    /**
     * Validation keys use the validation. prefix; the JDBC key below separates its parts with a
     * colon instead of a dot.
     */
    public static final String VALIDATION_RESOURCE_ACCESS_RETRY_TOO_FAST = "validation.resource_access_retry_too_fast";
    public static final String VALIDATION_LOGIN_FAILED = "validation.login_failed";
    public static final String VALIDATION_MANDATORY_FIELD = "validation.mandatory_field";

    //-------------------------------------
    // SQL Exception keys
    //-------------------------------------
    public static final String JDBC_ERROR = "jdbc:error";

    //-------------------------------------
    // Others
    //-------------------------------------
    public static final String USER_IN_SESSION = "_USER";
    /**
     * These variable names are lowercase single words, while the session user key starts with an
     * underscore.
     */
    public static final String VALIDATION_ERROR_VARIABLE_NAME = "validationerror";
    public static final String ERROR_VARIABLE_NAME = "errormessage";

    //-------------------------------------
    // Status code
    //-------------------------------------
    public static final int SUCCESS_STATE = 0; // Transaction success
    /**
     * Success is 0; the error and no-response codes are the literal values 99999 and -1, distinct
     * from it and from each other.
     */
    public static final int ERROR_STATE = 99999;  // Transaction Error
    public static final int NORESPONSE_STATE = -1; // No response.


    //-------------------------------------
    // Channel types
    //-------------------------------------
    public static final String CHANNEL_HTTP = "http";
    public static final String CHANNEL_TCP = "tcp";
    public static final String CHANNEL_WEBSERVICE = "webservice";
    public static final String CHANNEL_EJB = "ejb";

    //----------------------------------------
    // About Client Certificate attribute name
    //----------------------------------------
    public static final String CLIENT_CERTIFICATES_ATTRIBUTE_NAME = "javax.net.ssl.peer_certificates";

    //-------------------------------------
    // Page names
    //-------------------------------------
    public static final String FAIL_PAGE = "fail";
    public static final String SUCCESS_PAGE = "success";
    public static final String ERROR_PAGE = "error";

    /**
     * Format names repeat the page-name strings, so a page constant and its format constant are
     * equal by value though declared separately.
     */
    public static final String FAIL_FORMAT = "fail";
    public static final String SUCCESS_FORMAT = "success";
    public static final String ERROR_FORMAT = "error";

    public static final String SUCCESS_USER_REGISTRY = "successUserRegistry";
    public static final String FAILURE_USER_REGISTRY = "failureUserRegistry";

    //-------------------------------------
    // Page Query record number
    //-------------------------------------
    public static final String PAGE_RECORD_NUMBER = "recordNumber";

    public static final String PAGE_CURRENT_INDEX = "currentIndex";

    public static final String PAGE_PAGE_SIZE = "pageSize";

    public static final String PAGE_LIST = "List";

    //-------------------------------------
    // FILETYPE and File download & upload
    //-------------------------------------

    public static final String FILETYPE_PDF = "pdf";
    /**
     * File types are lowercase extensions without a dot, so a case-sensitive equals against an
     * uppercase extension such as PDF will not match.
     */
    public static final String FILETYPE_EXCEL97 = "xls";
    public static final String FILETYPE_EXCEL2007 = "xlsx";
    public static final String FILETYPE_RTF = "rtf";
    public static final String FILETYPE_WORD2007 = "docx";
    public static final String FILETYPE_PPT2007 = "pptx";
    public static final String FILETYPE_XML = "xml";
    public static final String FILETYPE_TXT = "txt";
    public static final String FILETYPE_CSV = "csv";
    public static final String FILETYPE_HTML = "html";

    /**
     * Starts with an underscore, like the session user key.
     */
    public static final String DOWNLOAD_FIELD = "_Download";

}
