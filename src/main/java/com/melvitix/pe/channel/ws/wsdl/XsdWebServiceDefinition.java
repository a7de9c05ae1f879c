/*
 * Builds a WSDL 1.1 definition from one or more XSD schemas using Spring-WS's provider-based
 * wsdl4j definition. The constructor wires fixed types, messages, port-type and SOAP providers
 * into the delegate, and most setters forward to those providers. afterPropertiesSet loads the
 * schemas into a collection. It derives the target namespace from the first schema, fills defaults
 * for the service name and location, then has the delegate build the definition, which must
 * contain exactly one service. Finally it registers the bean with the configured ServiceManager or
 * the single one in the context.
 */
package com.melvitix.pe.channel.ws.wsdl;

import com.melvitix.pe.channel.ws.ServiceDefinition;
import com.melvitix.pe.channel.ws.ServiceManager;
import com.melvitix.pe.channel.ws.support.CommonsXsdSchemaCollection1;

import java.util.Collection;
import java.util.Properties;

import javax.wsdl.Definition;
import javax.xml.transform.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;
import org.springframework.ws.wsdl.wsdl11.ProviderBasedWsdl4jDefinition;
import org.springframework.ws.wsdl.wsdl11.Wsdl11Definition;
import org.springframework.xml.xsd.XsdSchema;
import org.springframework.xml.xsd.XsdSchemaCollection;

public class XsdWebServiceDefinition implements Wsdl11Definition,
		InitializingBean, BeanNameAware, ServiceDefinition, ApplicationContextAware {

	private static final Log log = LogFactory
			.getLog(XsdWebServiceDefinition.class);

	private final MergingXsdSchemaTypesProvider typesProvider = new MergingXsdSchemaTypesProvider();
	private final SuffixBasedMessagesProvider messagesProvider = new SuffixBasedMessagesProvider();
	private final SuffixBasedPortTypesProvider portTypesProvider = new SuffixBasedPortTypesProvider();
	/**
	 * One SoapProvider serves as both the bindings and the services provider.
	 */
	private final SoapProvider soapProvider = new SoapProvider();
	private final ProviderBasedWsdl4jDefinition delegate = new ProviderBasedWsdl4jDefinition();

	private String beanName;
	private Resource[] schemas;
	private XsdSchemaCollection schemaCollection;
	// 强制添加缺省后缀
	private boolean useNsServiceSuffix = true;
	private ApplicationContext appCtx;
	
	private boolean xsdInline = false;
	
	// 服务管理接口
	private ServiceManager serviceManager;
	
	
	public void setApplicationContext(ApplicationContext ctx) {
		this.appCtx = ctx;
	}
	
	/**
	 * 当没有设置wsdl targetNamespace, 或该值与xsd targetNamespace相同时, 为targetNamespace追加'service'后缀
	 * @param b
	 */
	public void setUseNsServiceSuffix(boolean b) {
		this.useNsServiceSuffix = b;
	}

	/**
	 * The providers must be attached before delegate.afterPropertiesSet builds the definition.
	 */
	public XsdWebServiceDefinition()
	{
		delegate.setTypesProvider(typesProvider);

		delegate.setMessagesProvider(messagesProvider);

		delegate.setPortTypesProvider(portTypesProvider);

		delegate.setBindingsProvider(soapProvider);
		delegate.setServicesProvider(soapProvider);
	}

	/**
	 * The value may still be replaced in afterPropertiesSet when it is empty or equals the first
	 * schema's namespace.
	 */
	public void setTargetNamespace(String targetNamespace) {
		delegate.setTargetNamespace(targetNamespace);
	}

	/**
	 * Sets the XSD schemas this definition is made up of. The target namespace
	 * of the first schema is used to derive the WSDL target namespace.
	 */
	public void setSchemas(Resource[] schemas) {
		this.schemas = schemas;
	}

	public void setPortTypeName(String portTypeName) {
		portTypesProvider.setPortTypeName(portTypeName);
	}

	public void setRequestSuffix(String requestSuffix) {
		// Forwarded to both providers so message names and port-type operations are derived from
		// the same suffix.
		portTypesProvider.setRequestSuffix(requestSuffix);
		messagesProvider.setRequestSuffix(requestSuffix);
	}

	public void setResponseSuffix(String responseSuffix) {
		portTypesProvider.setResponseSuffix(responseSuffix);
		messagesProvider.setResponseSuffix(responseSuffix);
	}

	public void setFaultSuffix(String faultSuffix) {
		portTypesProvider.setFaultSuffix(faultSuffix);
		messagesProvider.setFaultSuffix(faultSuffix);
	}

	public void setCreateSoap11Binding(boolean createSoap11Binding) {
		soapProvider.setCreateSoap11Binding(createSoap11Binding);
	}

	public void setCreateSoap12Binding(boolean createSoap12Binding) {
		soapProvider.setCreateSoap12Binding(createSoap12Binding);
	}

	public void setSoapActions(Properties soapActions) {
		soapProvider.setSoapActions(soapActions);
	}

	public void setTransportUri(String transportUri) {
		soapProvider.setTransportUri(transportUri);
	}

	public void setLocationUri(String locationUri) {
		soapProvider.setLocationUri(locationUri);
	}

	public void setServiceName(String serviceName) {
		soapProvider.setServiceName(serviceName);
	}

	private String wsdlTargetNs(String xsdTargetNs) {
		if (xsdTargetNs.endsWith("/"))
			return xsdTargetNs + "service";
		else
			return xsdTargetNs + "/service";
	}
	
	public void afterPropertiesSet() throws Exception {
		if (schemas == null) {
			throw new IllegalArgumentException(
					"setting 'schemas' is required");
		}
		// Schemas are read through a DefaultResourceLoader, and the collection is initialised
		// before it is handed to the types provider.
		CommonsXsdSchemaCollection1 schemaCollection = new CommonsXsdSchemaCollection1(			schemas);
		schemaCollection.setResourceLoader(new DefaultResourceLoader());
		schemaCollection.afterPropertiesSet();

		this.schemaCollection = schemaCollection;

		typesProvider.setSchemaCollection(schemaCollection);
		
		// The first schema in the collection is the root for namespace checks, so the configured
		// schemas must yield at least one.
		XsdSchema schema = typesProvider.getSchemaCollection()
				.getXsdSchemas()[0];

		// targetNamespace检测 
		if (!StringUtils.hasText(delegate.getTargetNamespace())) {
			
			if(useNsServiceSuffix) {
				log.warn("no targetNamespace defined, use root xsd ns with suffix 'service'.");
				setTargetNamespace(wsdlTargetNs(schema.getTargetNamespace()));
			} else {
				log.warn("no targetNamespace defined, use root xsd ns, sometimes strange error happen, \n  #STRONG: recommend enable 'useNsServiceSuffix' property.");
				setTargetNamespace(schema.getTargetNamespace());
			}
			
		} else {
			
			// An explicit namespace is changed only when it equals the root schema's and the
			// suffix is enabled; otherwise it is kept as set.
			if(delegate.getTargetNamespace().equals(schema.getTargetNamespace())){
				
				if(useNsServiceSuffix) {
					log.warn("wsdl targetNamespace equals to root xsd, just append suffix 'service'.");
					setTargetNamespace(wsdlTargetNs(schema.getTargetNamespace()));
				} else {
					log.warn("wsdl targetNamespace equals to root xsd, sometimes strange error happen, \n  #STRONG: recommend enable 'useNsServiceSuffix' property.");
				}
			}
		}

		// E.g. port type "Order" with no service name set gives "OrderService"; with neither set,
		// the name stays empty.
		if (!StringUtils.hasText(soapProvider.getServiceName())
				&& StringUtils.hasText(portTypesProvider.getPortTypeName())) {
			soapProvider
					.setServiceName(portTypesProvider.getPortTypeName() + "Service");
		}
	
		if (!StringUtils.hasText(soapProvider.getLocationUri())) {
			// Defaults the endpoint to the bean name, e.g. bean "orders" gives "/orders".
			soapProvider.setLocationUri("/" + beanName);
		}

		// Runs only after the namespace, service name and location defaults are in place, since
		// the delegate builds the definition from them.
		delegate.afterPropertiesSet();
		
		// Zero services or two or more both fail here.
		if(delegate.getDefinition().getServices().size() != 1){
			throw new IllegalStateException("required only 1 service in XSD");
		}

		// Same lookup as in the WSDL-based definition: the context must hold exactly one
		// ServiceManager unless one was set.
		if (serviceManager == null) {
			Collection<ServiceManager> beans = appCtx.getBeansOfType(ServiceManager.class).values();
			if (beans.size() != 1)
				throw new IllegalStateException("count ServiceManager: "
						+ beans.size());
			
			ServiceManager sm = beans.iterator().next();
			
			sm.injectServiceDefinition(this);
		} else {
			serviceManager.injectServiceDefinition(this);
		}

	}

	public Definition getDefinition() {
		return delegate.getDefinition();
	}

	public Source getSource() {
		return delegate.getSource();
	}

	public void setBeanName(String name) {
		this.beanName = name;
	}

	/**
	 * @return the beanName
	 */
	public String getBeanName() {
		return beanName;
	}

	public XsdSchemaCollection getSchemaCollection() {
		return schemaCollection;
	}

	/**
	 * @param serviceManager the serviceManager to set
	 */
	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}
	
}
