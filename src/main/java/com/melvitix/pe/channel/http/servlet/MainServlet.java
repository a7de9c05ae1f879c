/*
 * Routes every GET and POST through a single Spring web application context. init reads the
 * servlet init parameters, finds or builds that context, then fetches the multipart resolver,
 * locale resolver, view resolver and main controller from it. Each request may set its locale from
 * a request parameter, is handled by the controller, and is rendered by a view named in the
 * "_viewReferer" request attribute. A read-write lock is shared between request processing, which
 * holds the read side, and refresh, which holds the write side. A refresh therefore waits for
 * requests already in flight and holds back new ones until the context is reloaded and its beans
 * fetched again.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.common.util.FileProperties;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.propertyeditors.LocaleEditor;
import org.springframework.context.ApplicationContextException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

public class MainServlet extends HttpServlet
{
    
    /**
     * Assigned in init only after the logging factory for the context class loader has been
     * released, so it stays null until init runs.
     */
    protected Log logger;
    /**
     * initWebApplicationContext publishes the context it builds into the ServletContext only while
     * this is true; this class never sets it to false.
     */
    private boolean publishContext  = true;
    /**
     * Either built by this servlet from contextConfigLocation or taken from a ServletContext
     * attribute; destroy closes it only in the first case.
     */
    private WebApplicationContext webApplicationContext;
    /**
     * A list of config resources separated by commas, semicolons or whitespace; null means no
     * context is built here and an existing one is looked up instead.
     */
    private String contextConfigLocation;

    public static final Class DEFAULT_CONTEXT_CLASS;

    public static final String SERVLET_CONTEXT_PREFIX;

    /**
     * Static initializers run before instance fields, so this starts as the
     * XmlWebApplicationContext class; any replacement must implement
     * ConfigurableWebApplicationContext or createWebApplicationContext throws.
     */
    private Class contextClass = MainServlet.DEFAULT_CONTEXT_CLASS;

    /**
     * With no explicit namespace, a servlet named "main" gets the namespace "main-servlet".
     */
    public static final String DEFAULT_NAMESPACE_SUFFIX = "-servlet";

    private String namespace;

    /**
     * A missing multipart bean turns multipart handling off, and a missing locale bean falls back
     * to a session-based resolver.
     */
    public static final String MULTIPART_RESOLVER_BEAN_NAME = "multipartResolver";

    public static final String LOCALE_RESOLVER_BEAN_NAME = "localeResolver";

    /**
     * The controller and view resolver have no fallback; if their beans are missing, only a fatal
     * log entry is written.
     */
    public static final String MAIN_CONTROLLER_BEAN_NAME = "mainController";
    
    public static final String VIEW_RESOLVER_BEAN_NAME   = "mainViewResolver";
    

    /**
     * renderView reads the view name from this request attribute, either as "name" or as
     * "resolverName,name".
     */
    public static final String VIEW_REFERER_ATTRIBUTE = "_viewReferer";

    /**
     * Null when no multipart bean exists; doPost then passes requests through unwrapped.
     */
    private MultipartResolver multipartResolver;

    private LocaleResolver localeResolver;
    
    /**
     * If the bean is missing at a refresh, the catch block leaves this field untouched, so the
     * previous controller (null on the first init) stays in use.
     */
    private Controller controller;
    private CsiiViewResolver viewResolver;    

    /**
     * Overridden by the "localeParamName" init parameter or the setter; the same name is also used
     * as the request attribute that holds the resolved Locale.
     */
    private String localeParamName = "_locale";

    public static final String DEFAULT_EXCEPTION_ATTRIBUTE = "_exception";
    
    public static final String DEFAULT_EXCEPTION_MSG_ATTRIBUTE = "_exceptionMessage";

    
    /**
     * When true, requests that already have a session are serialized on the session object;
     * requests without a session never wait.
     */
    private boolean synchronizeOnSession = false;
    /**
     * When true, any GET or POST that carries a "refresh" parameter, with any value, reloads the
     * context before it is processed.
     */
    private boolean refreshEnabled = false;
    /**
     * processRequest holds the read lock and refresh holds the write lock, so beans are never
     * swapped while a request is using them.
     */
    private final ReadWriteLock refreshLock = new ReentrantReadWriteLock();
    
    private static boolean prefixInitialized = false;
    private static boolean attributeInitialized = false;

    /**
     * Class objects that are loaded lazily through loadClass; each one stays null until an
     * expression first needs it.
     */
    static Class xmlWebApplicationContextClass;
    static Class mainServletClass;
    static Class systemClass;
    static Class configurableWebApplicationContextClass;

    /**
     * These static fields have no initializers of their own, so they are still null here and both
     * ternaries load their class by name.
     */
    static
    {
        DEFAULT_CONTEXT_CLASS = xmlWebApplicationContextClass != null ? xmlWebApplicationContextClass
                                                                                : (xmlWebApplicationContextClass =
                                                                                      MainServlet
                                                                                          .loadClass("org.springframework.web.context.support.XmlWebApplicationContext")); 

        // Yields the fully qualified class name followed by ".CONTEXT.";
        // getServletContextAttributeName appends the servlet name to it.
        SERVLET_CONTEXT_PREFIX = new StringBuffer(
                                                 (mainServletClass != null)
                                                     ? mainServletClass.getName()
                                                     : (mainServletClass = MainServlet.loadClass("com.melvitix.pe.channel.http.servlet.MainServlet")).getName())
                                                 .append(".CONTEXT.").toString();

        prefixInitialized = true;
        attributeInitialized  = true;
    }

    /**
     * Runs after the static block in textual order, so mainServletClass is already set; the value
     * is the class name plus ".CONTEXT", with no trailing dot.
     */
    public static final String WEB_APPLICATION_CONTEXT_ATTRIBUTE = new StringBuffer(
                                                                       (mainServletClass != null)
                                                                           ? mainServletClass.getName()
                                                                           : (mainServletClass = MainServlet.loadClass("com.melvitix.pe.channel.http.servlet.MainServlet")).getName())
                                                                       .append(".CONTEXT")
                                                                       .toString();

    /**
     * Turns the checked ClassNotFoundException into an Error so this can be called inside field
     * initializers; a missing class makes class initialization fail.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Runs in a fixed order: logging first, because every later step logs; then the init
     * parameters; then the config location; then the context; and last the beans read from that
     * context.
     */
    public final void init() throws ServletException
    {  
    	
        ServletConfig servletConfig = getServletConfig();
        // This parameter only produces a warning and is otherwise ignored.
        if(servletConfig.getInitParameter("org.apache.commons.logging.LogFactory")!=null)
        	System.err.println("Warning: init parameter:org.apache.commons.logging.LogFactory has been deprecated by PowerEngine. It has been ignored.");
        
        // The system property is shared across the JVM, so locking on the System class object
        // keeps concurrent servlet inits from interleaving the removal and restoration of it.
        synchronized(systemClass!=null?systemClass:(systemClass = MainServlet.loadClass("java.lang.System"))){
            // The property is saved and removed so that logging discovery ignores it, and the
            // finally block puts it back even if getLog throws.
            String orgPropertyValue = System.getProperty("org.apache.commons.logging.LogFactory");
            try{
                
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                System.err.println("PowerEngine is releasing LogFactory for classLoader: " + classLoader);
                // Drops the factory cached for this class loader, so the getLog call below runs
                // factory discovery again without the system property.
                LogFactory.release(classLoader);
                if(orgPropertyValue!=null)
                    System.getProperties().remove("org.apache.commons.logging.LogFactory");
                logger = LogFactory.getLog(this.getClass());
                
                System.err.println(new StringBuffer(this.toString()).append(" is using ").append(LogFactory.getFactory()).append(" as LogFactory!").toString());
               
            }finally{
                if(orgPropertyValue!=null)
                    System.setProperty("org.apache.commons.logging.LogFactory",orgPropertyValue);
            }
        }
        
        logger.info(new StringBuffer("PowerEngine is using ").append(LogFactory.getFactory()).append(" as LogFactory!").toString());
        if (logger.isInfoEnabled())
        {
            logger.info(new StringBuffer("Initializing servlet '").append(this.getServletName())
                                                                  .append("'").toString());
        }

        
        
        // Boolean.valueOf returns true only for "true" in any letter case; any other value sets
        // the flag to false.
        if (servletConfig.getInitParameter("localeParamName")!= null)
        {
            this.localeParamName = servletConfig.getInitParameter("localeParamName");
               
        }
        if (servletConfig.getInitParameter("synchronizeOnSession")!= null)
        {
        	this.synchronizeOnSession = Boolean.valueOf(servletConfig.getInitParameter("synchronizeOnSession")).booleanValue();
               
        }
        if (servletConfig.getInitParameter("refreshEnabled")!= null)
        {
        	this.refreshEnabled = Boolean.valueOf(servletConfig.getInitParameter("refreshEnabled")).booleanValue();
               
        }
        
        // When the init parameter is absent, the location is derived from config/pe-configs.xml on
        // the classpath; if that fails, the error is logged and the field stays null.
        this.contextConfigLocation=servletConfig.getInitParameter("contextConfigLocation");
        if(this.contextConfigLocation==null) try{
        	this.contextConfigLocation = this.resolveConfigLocation(null,"config/pe-configs.xml");
        	logger.info(new StringBuffer("Current contextConfigLocation is: ").append(this.contextConfigLocation).toString());
        }catch(Exception e){
        	logger.error("can't load pe-configs.xml",e);
        }
        
        // An empty string returned by resolveConfigLocation is still non-null and takes the build
        // path here.
        if(this.contextConfigLocation!=null){
            webApplicationContext = initWebApplicationContext();

        }
        else{
        	// With no config location, the first WebApplicationContext found among the
        	// ServletContext attributes is used.
        	webApplicationContext = this.getWebApplicationContext(this.getServletContext());
        }
        
        if(webApplicationContext!=null){
        	// The init methods read the context through getWebApplicationContext(), which returns
        	// this field, so the field must be assigned first.
        	initMultipartResolver();
            initLocaleResolver();
            initViewResolver();
            initController();
        	logger
            .info(new StringBuffer("Servlet '").append(getServletName())
                                               .append("' configured successfully").toString());
        }else{
        	logger.error("init error. contextConfigLocation should be set or another servlet should have loaded ApplicationContext before this servlet");
        }
        System.gc();
    }

    /**
     * Reads an XML properties file and builds a comma-joined list of locations. For example, with
     * CurrentMode=dev, dev=a.xml, Modules="m1,m2", m1=x.xml, m2=y.xml and CommonConfig=c.xml, the
     * result grows as "a.xml", then "x.xml, a.xml", then "y.xml, x.xml, a.xml", and finally
     * "c.xml, y.xml, x.xml, a.xml". The common config comes first, the modules follow in reverse
     * list order, and the mode setting comes last.
     */
    private String resolveConfigLocation(String specifiedMode,String configName) throws PeException, IOException {
        String result = "";
        // The name is resolved from the classpath root through this class's class loader.
        InputStream ins = this.getClass().getClassLoader().getResourceAsStream(
                configName);
        try{
            // A missing resource throws; init catches this as an Exception and only logs it.
            if(ins==null){
                System.err.println(new StringBuffer("CSII PowerEngine can't find ").append(configName).toString());    
                throw new PeRuntimeException("pe.cannot_load_peconfig");
            }
            FileProperties prop = new FileProperties();
            prop.loadXML(ins);
            // Closed as soon as it is loaded; the finally block closes it again on every path,
            // including when loadXML throws.
            ins.close();
            

            String mode = (String) prop.get("CurrentMode");
            // A non-null argument overrides the file's own CurrentMode; recursive calls pass null,
            // so each nested file uses its own mode.
            if (specifiedMode != null) {
                mode = specifiedMode;
            }
            System.out.println(new StringBuffer("Config: ").append(configName).append(" -> ").append("Current Mode is: ").append(mode).toString());
            
            String modeSettings = (String) prop.get(mode);
            if(modeSettings!=null){
                result = modeSettings.trim();
                // A leading '$' makes the rest of the value the name of another config file, whose
                // whole result, including its own modules and common config, replaces the mode
                // setting.
                if(result.length()>0&&result.charAt(0)=='$'){
                    result = this.resolveConfigLocation(null,result.substring(1));
                }
            }
                      
            
            String modules  = (String)prop.get("Modules");
            if(modules!=null&&modules.trim().length()>0){
                String[] arr = modules.split(",");
                for(int i=0;i<arr.length;i++){
                    // Blank entries, such as the empty one in "m1,,m2", are skipped, and so are
                    // modules with no setting or a blank one.
                    if(arr[i].trim().length()>0){
                        String moduleSettings       = (String) prop.get(arr[i].trim());
                        if(moduleSettings!=null&&moduleSettings.trim().length()>0){
                            if(result.length()>0)
                                result = new StringBuffer(moduleSettings).append(", ").append(result).toString();
                            else
                                result = moduleSettings;
                        }
                    }
                }
            }
            
            String commonConfig = (String)prop.get("CommonConfig");
            if(commonConfig!=null&&commonConfig.trim().length()>0){
                if(result.length()>0)
                    result = new StringBuffer(commonConfig).append(", ").append(result).toString();
                else
                    result = commonConfig; 
            }
            
        }finally{
            if(ins!=null)
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return result;
    }
    
    /**
     * Synchronized so that only one refresh runs at a time. The context must be a
     * ConfigurableWebApplicationContext, because the cast below fails for any other type.
     */
    public final synchronized void refresh() throws ServletException
    {
        logger.info(new StringBuffer("Refreshing  servlet '").append(this.getServletName())
                                                                  .append("'").toString());
  
        
        // Taken before the context reloads, so the write lock waits for every request holding the
        // read lock and blocks new ones until the beans are fetched again.
        refreshLock.writeLock().lock();
        try{
        if(webApplicationContext!=null){
        	((ConfigurableWebApplicationContext)webApplicationContext).refresh();
        	
        	initMultipartResolver();
            initLocaleResolver();
            initViewResolver();
            initController();
            logger
            .info(new StringBuffer("Servlet '").append(getServletName())
                                               .append("' refreshed successfully").toString());
        }else{
        	logger.error("refresh error. contextConfigLocation should be set or another servlet should have loaded ApplicationContext before this servlet");
        }
        }finally{
            refreshLock.writeLock().unlock();
        }
        
        System.gc();
    }
    private void initMultipartResolver() throws BeansException
    {
        try
        {
            // getBean returns an Object, so a bean of another type causes a ClassCastException
            // that propagates to the caller, since only NoSuchBeanDefinitionException is caught
            // here.
            multipartResolver = (MultipartResolver) getWebApplicationContext()
                                                        .getBean(MainServlet.MULTIPART_RESOLVER_BEAN_NAME);

            if (logger.isInfoEnabled())
            {
                logger.info(new StringBuffer("Using MultipartResolver [").append(multipartResolver)
                                                                               .append("]")
                                                                               .toString());
            }
        }
        catch (NoSuchBeanDefinitionException ex)
        {
            // Set to null explicitly so that a refresh without this bean turns multipart handling
            // off instead of keeping the old resolver.
            multipartResolver = null;

            if (logger.isInfoEnabled())
            {
                logger
                    .info(new StringBuffer("Unable to locate MultipartResolver with name [").append(
                            MainServlet.MULTIPART_RESOLVER_BEAN_NAME).append(
                            "]: no multipart handling provided").toString());
            }
        }
    }

    /**
     * Without a configured bean, the locale is kept in the session (processRequest stores it on
     * every request), else taken from the Accept-Language header.
     */
    private void initLocaleResolver() throws BeansException
    {
        try
        {
            localeResolver = (LocaleResolver) getWebApplicationContext()
                                                  .getBean(MainServlet.LOCALE_RESOLVER_BEAN_NAME);

            if (logger.isInfoEnabled())
            {
                logger.info(new StringBuffer("Using LocaleResolver [").append(localeResolver)
                                                                            .append("]")
                                                                            .toString());
            }
        }
        catch (NoSuchBeanDefinitionException ex)
        {
            // Replaced with a new instance on every refresh that finds no bean.
            localeResolver = new SessionLocaleResolver();

            if (logger.isInfoEnabled())
            {
                logger.info(new StringBuffer("Unable to locate LocaleResolver with name '").append(
                        MainServlet.LOCALE_RESOLVER_BEAN_NAME)
                                                                                           .append(
                        "': using default [").append(localeResolver).append(
                        "]").toString());
            }
        }
    }

    /**
     * On a missing bean the field keeps its previous value, which is null on the first init.
     */
    private void initController() throws BeansException
    {
        try
        {
            controller = (Controller) getWebApplicationContext()
                                                  .getBean(MainServlet.MAIN_CONTROLLER_BEAN_NAME);
        }
        catch (NoSuchBeanDefinitionException ex)
        {
            logger.fatal(new StringBuffer("Unable to locate Controller with name '").append(
                    MainServlet.MAIN_CONTROLLER_BEAN_NAME).toString());
        }
    }

    private void initViewResolver() throws BeansException
    {
        try
        {
            viewResolver = (CsiiViewResolver) getWebApplicationContext()
                                                  .getBean(MainServlet.VIEW_RESOLVER_BEAN_NAME);
        }
        catch (NoSuchBeanDefinitionException ex)
        {
            logger.fatal(new StringBuffer("Unable to locate view resolver with name '").append(
                    MainServlet.VIEW_RESOLVER_BEAN_NAME).toString());
        }
    }

    

    /**
     * Scans the attributes in the order the container enumerates them and returns the first
     * WebApplicationContext found, or null if there is none. When several contexts are published,
     * which one is returned depends on that order.
     */
    public WebApplicationContext getWebApplicationContext(ServletContext servletContext){
    	WebApplicationContext result = null;
    	Enumeration enumerationContext = servletContext.getAttributeNames();
    	while(enumerationContext.hasMoreElements()){
    		Object context = servletContext.getAttribute((String)enumerationContext.nextElement());
    		if(context instanceof WebApplicationContext){
    			result = (WebApplicationContext)context;
    			break;
    		}
    			
    	}
    	return result;
    }
    protected final void doGet(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        // The refresh check happens before any session lock is taken; refresh takes the write lock
        // itself.
        if(this.refreshEnabled)
        	if(request.getParameter("refresh")!=null)
        		this.refresh();
        // Records the HTTP method in the "_METHOD" request attribute, which doPost sets in the
        // same way.
        request.setAttribute("_METHOD",MainController.METHOD_GET);
        if (synchronizeOnSession)
        {
            // getSession(false) never creates a session, so a request without one is not
            // synchronized.
            HttpSession session = request.getSession(false);

            if (session != null)
            {
                synchronized (session)
                {
                    this.processRequest(request, response);
                }

                return;
            }
        }

        this.processRequest(request, response);
    }

    protected final void doPost(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
    	HttpServletRequest finalRequest = request;
    	// a refresh below may replace the field, so the resolver that wrapped the request cleans up
    	MultipartResolver resolver = this.multipartResolver;
    	
    	// Wrapping happens before the refresh check, so a "refresh" field sent in a multipart form
    	// is visible to getParameter.
    	if (this.multipartResolver != null&&this.multipartResolver.isMultipart(request)) {
			// An already wrapped request is used as it is; because finalRequest then stays equal
			// to request, the finally block does not clean it up.
			if (request instanceof MultipartHttpServletRequest) {
				logger.info("Request is already a MultipartHttpServletRequest - " +
						"if not in a forward, this typically results from an additional MultipartFilter in web.xml");
			}
			else {
				finalRequest = this.multipartResolver.resolveMultipart(request);
			}
		}
    	
        try {
        if(this.refreshEnabled)
        	if(finalRequest.getParameter("refresh")!=null)
        		this.refresh();
        finalRequest.setAttribute("_METHOD",MainController.METHOD_POST);
        if (synchronizeOnSession)
        {
            HttpSession session = finalRequest.getSession(false);

            if (session != null)
            {
                synchronized (session)
                {
                    this.processRequest(finalRequest, response);
                }

                return;
            }
        }

        this.processRequest(finalRequest, response);
        } finally {
            // Cleans up only a request that was wrapped in this call, which is detected by
            // reference comparison.
            if (finalRequest != request)
                resolver.cleanupMultipart((MultipartHttpServletRequest) finalRequest);
        }
    }

    /**
     * Any exception from locale handling, the controller or the view is caught and logged, so it
     * never reaches the container, and the response holds whatever had been written before the
     * exception.
     */
    private void processRequest(HttpServletRequest request,
        HttpServletResponse response)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("process begin");
        }

        refreshLock.readLock().lock();
        try
        {
        	// Makes the context available to downstream code under two request attribute names.
        	request.setAttribute(WEB_APPLICATION_CONTEXT_ATTRIBUTE, this.getWebApplicationContext());
        	request.setAttribute(com.melvitix.pe.channel.http.Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE, this.getWebApplicationContext());

            Locale locale = null;
            // LocaleEditor parses text such as "en_US" into a Locale; storing it through the
            // resolver before resolveLocale lets this same request use it.
            String localeText = request.getParameter(localeParamName);
            if(localeText!=null){
            	LocaleEditor localEditor = new LocaleEditor();
            	localEditor.setAsText(localeText);
            	this.localeResolver.setLocale(request, response,(Locale)localEditor.getValue());
            }
            
            locale = this.localeResolver.resolveLocale(request);

            Object pemodel = null;
            Object obj = null;
            // The returned object becomes the model that renderView passes to the view.
            obj = controller.process(request, response, locale);
 
            
            // The locale is applied after the controller has run, so the view renders with it and
            // the resolver stores it again.
            response.setLocale(locale);
            request.setAttribute(localeParamName, locale);
            localeResolver.setLocale(request, response, locale);
            
            
            renderView(obj, request, response, locale);
        }
        catch (Exception e)
        {
            logger.error("process error:",e);
        }
        finally
        {
            refreshLock.readLock().unlock();
        }
    }

    /**
     * Builds the context with no parent. When publishing is on, it stores the context under the
     * prefixed servlet name, for example ".CONTEXT.main" appended to the class name for a servlet
     * named "main", and also under a second shared name. The attribute scan in
     * getWebApplicationContext(ServletContext) can find either entry.
     */
    protected WebApplicationContext initWebApplicationContext()
        throws BeansException
    {
        getServletContext().log(new StringBuffer("Loading WebApplicationContext for servlet '").append(
                getServletName()).append("'").toString());

        WebApplicationContext webApplicationContext = createWebApplicationContext(null);

        if (logger.isInfoEnabled())
        {
            logger.info(new StringBuffer("Using context class [").append(webApplicationContext.getClass()
                                                                                              .getName())
                                                                    .append("] for servlet '")
                                                                    .append(getServletName())
                                                                    .append("'").toString());
        }

        if (publishContext)
        {
            String attrName = getServletContextAttributeName();
            getServletContext().setAttribute(attrName, webApplicationContext);
            getServletContext().setAttribute(com.melvitix.pe.channel.http.Constants.SERVLET_APPLICATION_CONTEXT_ATTRIBUTE, webApplicationContext);

            if (logger.isInfoEnabled())
            {
                logger.info(new StringBuffer(
                        "Published WebApplicationContext of servlet '").append(getServletName())
                                                                           .append(
                        "' as ServletContext attribute with name [").append(attrName).append(
                        "]").toString());
            }
        }

        return webApplicationContext;
    }

    /**
     * Validates the context class, creates an instance through its no-argument constructor, and
     * sets the parent, servlet context, namespace and locations before refresh, because refresh
     * loads the bean definitions from them.
     */
    protected WebApplicationContext createWebApplicationContext(
        WebApplicationContext parent) throws BeansException
    {
        if (logger.isInfoEnabled())
        {
            logger.info(new StringBuffer("Servlet with name '").append(getServletName())
                                                                   .append(
                    "' will try to create custom WebApplicationContext context of class '").append(
                    getContextClass().getName()).append("'").append(
                    " using parent context [").append(parent).append("]").toString());
        }


        if (!(configurableWebApplicationContextClass != null
                ? configurableWebApplicationContextClass : (configurableWebApplicationContextClass =
                     MainServlet.loadClass(
                         "org.springframework.web.context.ConfigurableWebApplicationContext"))).isAssignableFrom(
                    getContextClass()))
        {
            throw new ApplicationContextException(new StringBuffer(
                    "Fatal initialization error in servlet with name '").append(getServletName())
                                                                            .append("': custom WebApplicationContext class [").append(
                    getContextClass().getName()).append(
                    "] is not of type ConfigurableWebApplicationContext").toString());
        }

        ConfigurableWebApplicationContext wac = (ConfigurableWebApplicationContext) BeanUtils.instantiateClass(getContextClass());

        wac.setParent(parent);
        wac.setServletContext(this.getServletContext());
        wac.setNamespace(getNamespace());
        
        if (this.contextConfigLocation != null)
        {
            // Splits on commas, semicolons, spaces, tabs and newlines, trims each token and drops
            // empty ones, so "a.xml, b.xml" becomes two locations.
            wac.setConfigLocations(StringUtils.tokenizeToStringArray(
                            this.contextConfigLocation, ",; \t\n", true,
                            true));
        }

        wac.refresh();

        return wac;
    }

  

    /**
     * Closes the context only when this servlet built it; a context found among the ServletContext
     * attributes is left open.
     */
    public void destroy()
    {
        getServletContext().log(new StringBuffer("Closing WebApplicationContext of servlet '").append(
                getServletName()).append("'").toString());

        
        if (this.contextConfigLocation != null && this.webApplicationContext instanceof ConfigurableApplicationContext)
        {
            ((ConfigurableApplicationContext) webApplicationContext).close();
        }
    }

    /**
     * Read only while init builds the context; refresh reloads the existing instance and never
     * creates a new one.
     */
    public void setContextClass(Class contextClass)
    {
        this.contextClass = contextClass;
    }

    public Class getContextClass()
    {
        return contextClass;
    }

    public String getNamespace()
    {
        return (this.namespace != null)
        ? this.namespace
        : new StringBuffer(getServletName()).append(
            MainServlet.DEFAULT_NAMESPACE_SUFFIX).toString();
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    /**
     * For a servlet named "main", this is the prefix followed by "main".
     */
    public String getServletContextAttributeName()
    {
        return new StringBuffer(MainServlet.SERVLET_CONTEXT_PREFIX).append(getServletName())
                                                                         .toString();
    }

    public WebApplicationContext getWebApplicationContext(){
		return webApplicationContext;
	}

	/**
	 * Replacing the context does not fetch the beans again; that happens only on refresh.
	 */
	public void setWebApplicationContext(WebApplicationContext webApplicationContext){
		this.webApplicationContext = webApplicationContext;
	}
	
	/**
	 * If no view matches, an exception is thrown, which processRequest catches and logs.
	 */
	private void renderView(Object model, HttpServletRequest request, HttpServletResponse response, Locale locale) {
		
		String viewName = (String)request.getAttribute(VIEW_REFERER_ATTRIBUTE);
		
		String[] qualifiedViewName   = this.splitViewName(viewName);		
		
		CsiiView view = null;
		view = viewResolver.resolveView(qualifiedViewName[0]);
		if(view != null) {
			String oldviewName = qualifiedViewName[1];
			view.render(oldviewName, model, locale, request, response);
		} else {
			throw new PeRuntimeException("pe.cannot_resolve_view", 
				new Object[]{qualifiedViewName[0],viewName});
		}
		
	}
   	
	/**
	 * "page" gives {"default", "page"} and "json,page" gives {"json", "page"}. A null name yields
	 * zero segments, and a name with three or more segments leaves both entries null.
	 */
	private String[] splitViewName(String originalViewName) {
	    String[] qualifiedViewName   = new String[2];
		String[] viewNameSegs = 
			StringUtils.delimitedListToStringArray(originalViewName, ",");
		if(viewNameSegs.length == 1) {
			qualifiedViewName[0] = "default";
			qualifiedViewName[1] = viewNameSegs[0];
		} else if(viewNameSegs.length == 2) {
			qualifiedViewName[0] = viewNameSegs[0];
			qualifiedViewName[1] = viewNameSegs[1];
		}
		return qualifiedViewName;
	}

	public void setLocaleParamName(String localeParamName) {
		this.localeParamName = localeParamName;
	}

	
}
