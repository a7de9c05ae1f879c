/*
 * Gathers shared constants: message keys for system and validation errors, a session key for the
 * user, variable names for error output, numeric response states, channel names, an attribute name
 * for client certificates, page and format names, user registry names and paging keys.
 */
package com.melvitix.pe.core;

public class Constants {

	/**
	 * The system.* and validation.* values have the same dotted form as PeRuntimeException's
	 * default key, so they can be passed as its message and become its message key.
	 */
	public static final String UNSUPPORTED_METHOD = "system.unsupported_method";
	public static final String UNDEFINED_TRANSACTION = "system.undefined_transaction";
	public static final String PLACEHOLDER_ERROR="system.placeholders_error";
	public static final String EXECUTABLE_MISMATCH="system.executable_mismatch";
	public static final String INVALID_FAILURE_REGISTRY="system.invalid_failure_registry";
	public static final String RUNTIME_TYPE_MISMATCH="system.runtime_type_mismatch";
	
	public static final String VALIDATION_PATTERN_MISMATCH="validation.pattern_mismatch";
	public static final String VALIDATION_RESOURCE_ACCESS_RETRY_TOO_FAST="validation.resource_access_retry_too_fast";
	public static final String VALIDATION_LOGIN_FAILED="validation.login_failed";
	public static final String VALIDATION_MANDATORY_FIELD="validation.mandatory_field";
	
	public static final String JDBC_ERROR="jdbc:error";
	
	public static final String USER_IN_SESSION="_USER";
	
	public static final String VALIDATION_ERROR_VARIABLE_NAME="validationerror";
	
	public static final String ERROR_VARIABLE_NAME="errormessage";
	
	/**
	 * Success is 0 and error is 99999, while the no-response state is the negative value -1, so
	 * callers can tell all three apart by number alone.
	 */
	public static final int SUCCESS_STATE = 0;
	public static final int ERROR_STATE = 99999;
	public static final int NORESPONSE_STATE = -1;
	
    public static final String CHANNEL_HTTP="http";
    public static final String CHANNEL_TCP="tcp";
    public static final String CHANNEL_WEBSERVICE="webservice";
    public static final String CHANNEL_EJB="ejb";
    
    
    public static final String CLIENT_CERTIFICATES_ATTRIBUTE_NAME="javax.net.ssl.peer_certificates";
    
	/**
	 * Each page name equals the format name for the same outcome, for example FAIL_PAGE and
	 * FAIL_FORMAT are both "fail", so the two compare equal.
	 */
	public static final String FAIL_PAGE = "fail";
	public static final String SUCCESS_PAGE = "success";
	public static final String ERROR_PAGE = "error";
	
	public static final String FAIL_FORMAT = "fail";
	public static final String SUCCESS_FORMAT = "success";
	public static final String ERROR_FORMAT = "error";
	
	public static final String SUCCESS_USER_REGISTRY="successUserRegistry";
	public static final String FAILURE_USER_REGISTRY="failureUserRegistry";
	
	/**
	 * Paging keys share one naming scheme except PAGE_LIST, whose value starts with a capital
	 * letter.
	 */
	public static final String PAGE_RECORD_NUMBER = "recordNumber";
	public static final String PAGE_CURRENT_INDEX = "currentIndex";
	public static final String PAGE_PAGE_SIZE = "pageSize";	
	public static final String PAGE_LIST = "List";
}
