/*
 * Defines shared string keys. The four context and transaction attribute keys are built from this
 * class's fully qualified name plus a suffix; the flow, pool, bean and exception names are plain
 * literals.
 */
package com.melvitix.pe.channel.http;

public class Constants {

	/**
	 * Prefixing with the class name keeps these attribute keys from colliding with others, e.g.
	 * "com.melvitix.pe.channel.http.Constants.MAINSERVLETAPPLICATIONCONTEXT".
	 */
	public static final String MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE = Constants.class.getName() + ".MAINSERVLETAPPLICATIONCONTEXT";

	/**
	 * This is the class name plus ".SERVLETAPPLICATIONCONTEXT", so it differs from the main
	 * servlet key only in its suffix.
	 */
	public static final String SERVLET_APPLICATION_CONTEXT_ATTRIBUTE = Constants.class.getName() + ".SERVLETAPPLICATIONCONTEXT";

	public static final String TRANSACTION_APPLICATION_CONTEXT_ATTRIBUTE = Constants.class.getName() + ".TRANSACTIONAPPLICATIONCONTEXT";
	
	public static final String TRANSACTION_ID_ATTRIBUTE = Constants.class.getName() + ".TRANSACTIONID";

	/**
	 * These flow keys are plain underscore-prefixed names, so unlike the keys above they carry no
	 * class-name prefix to keep them apart from same-named entries.
	 */
	public static final String TRS_FLOW_ID = "_CSIITrsFlowId";
	public static final String TRS_FLOW_CONTEXT = "_TrsFlowContext";

	
	public static final String RULE_CHECK_POOL = "RuleCheckPool";
	
	public static final String LIST_RESOLVER_POOL = "ListResolverPool";
	
	public static final String MSG_RESOLVER_POOL = "MsgResolverPool";
	
	public static final String DYNAMIC_VARIABLE_RESOLVER_POOL = "DynamicVariableResolverPool";

	public static final String MULTIPART_RESOLVER_BEAN_NAME = "multipartResolver";

	public static final String LOCALE_RESOLVER_BEAN_NAME = "localeResolver";

	public static final String MAIN_CONTROLLER_BEAN_NAME = "mainController";

	public static final String VIEW_RESOLVER_BEAN_NAME = "mainViewResolver";
	
	public static final String VIEW_REFERER_ATTRIBUTE = "_viewReferer";
	
	/**
	 * The five exception keys share the "_exception" stem and keep the exception, its message,
	 * code, message list and field name under separate names.
	 */
	public static final String DEFAULT_EXCEPTION_ATTRIBUTE = "_exception";

	public static final String DEFAULT_EXCEPTION_MSG_ATTRIBUTE = "_exceptionMessage";

	public static final String DEFAULT_EXCEPTION_MSGCODE_ATTRIBUTE = "_exceptionMessageCode";

	public static final String DEFAULT_EXCEPTION_MSG_LIST_ATTRIBUTE = "_exceptionMessageList";

	public static final String DEFAULT_EXCEPTION_FIELDNAME_ATTRIBUTE = "_exceptionFieldName";
}
