package com.melvitix.pe.channel.ws.extend.wsdl;

import com.melvitix.pe.channel.ws.ServiceDefinition;
import com.melvitix.pe.channel.ws.support.CommonsXsdSchemaCollection1;
import com.melvitix.pe.channel.ws.wsdl.MergingXsdSchemaTypesProvider;
import com.melvitix.pe.channel.ws.wsdl.SoapProvider;
import com.melvitix.pe.channel.ws.wsdl.SuffixBasedMessagesProvider;
import com.melvitix.pe.channel.ws.wsdl.SuffixBasedPortTypesProvider;

import java.util.Properties;

import javax.wsdl.Definition;
import javax.xml.transform.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;
import org.springframework.ws.wsdl.wsdl11.ProviderBasedWsdl4jDefinition;
import org.springframework.ws.wsdl.wsdl11.Wsdl11Definition;
import org.springframework.xml.xsd.XsdSchema;
import org.springframework.xml.xsd.XsdSchemaCollection;

/**
 * 更多WSDL定制方式
 */
public class XsdWebServiceDefinition implements Wsdl11Definition,
		InitializingBean, BeanNameAware, ServiceDefinition {

	private static final Log log = LogFactory.getLog(XsdWebServiceDefinition.class);

	private final MergingXsdSchemaTypesProvider typesProvider = new MergingXsdSchemaTypesProvider();

	private final SuffixBasedMessagesProvider messagesProvider = new SuffixBasedMessagesProvider();

	private final SuffixBasedPortTypesProvider portTypesProvider = new SuffixBasedPortTypesProvider();

	private final SoapProvider soapProvider = new SoapProvider();

	private final ProviderBasedWsdl4jDefinition delegate = new ProviderBasedWsdl4jDefinition();

	private String beanName;

	private Resource[] schemas;

	private XsdSchemaCollection schemaCollection;
	
	// 默认方式， 应该使用
	private boolean useNsServiceSuffix = true;
	
	/**
	 * 设置WSDL中 targetNamespace 是否在xsd的targetNamespace后追加 "service" 后缀，默认为true <br>
	 * <br>
	 * 为true时， wsdl targetNamespace = xsd targetnamespace  + "/" + "service"
	 */
	public void setUseNsServiceSuffix(boolean useNsServiceSuffix) {
		// This flag is read only in afterPropertiesSet, so changing it after initialization has no
		// effect.
		this.useNsServiceSuffix = useNsServiceSuffix;
	}

	{
		// wiring up delegate
		delegate.setTypesProvider(typesProvider);
		delegate.setMessagesProvider(messagesProvider);
		delegate.setPortTypesProvider(portTypesProvider);
		// One SoapProvider supplies both bindings and services, so binding flags, transport and
		// location also shape the service element.
		delegate.setBindingsProvider(soapProvider);
		delegate.setServicesProvider(soapProvider);
	}

	/**
	 * Sets the target namespace for the WSDL.
	 */
	public void setTargetNamespace(String targetNamespace) {
		delegate.setTargetNamespace(targetNamespace);
	}

	/**
	 * Sets the XSD schema for the types in the WSDL file.
	 * <p>
	 * This can be either a single schema, or multiple schemas. Multiple schemas may be included/imported from this
	 * concrete one.
	 *
	 * @see org.springframework.xml.xsd.SimpleXsdSchema
	 * @see org.springframework.xml.xsd.commons.CommonsXsdSchemaCollection
	 * @see org.springframework.xml.xsd.XsdSchemaCollection
	 */
	public void setSchemas(Resource[] schemas) {
		// This setting is required; leaving it null makes afterPropertiesSet fail.
		this.schemas = schemas;
	}

	// PortType setup

	/**
	 * Sets the name for the portType creates by this definition.
	 * 
	 * @see javax.wsdl.PortType
	 * @see SuffixBasedPortTypesProvider#setPortTypeName(String)
	 */
	public void setPortTypeName(String portTypeName) {
		portTypesProvider.setPortTypeName(portTypeName);
	}

	/**
	 * Sets the suffix used to recognize request messages.
	 * 
	 * @see SuffixBasedPortTypesProvider#setRequestSuffix(String)
	 * @see SuffixBasedMessagesProvider#setRequestSuffix(String)
	 */
	public void setRequestSuffix(String requestSuffix) {
		// The suffix goes to both providers so message names and port type operations are matched
		// in the same way.
		portTypesProvider.setRequestSuffix(requestSuffix);
		messagesProvider.setRequestSuffix(requestSuffix);
	}

	/**
	 * Sets the suffix used to recognize response messages.
	 * 
	 * @see SuffixBasedPortTypesProvider#setResponseSuffix(String)
	 * @see SuffixBasedMessagesProvider#setResponseSuffix(String)
	 */
	public void setResponseSuffix(String responseSuffix) {
		portTypesProvider.setResponseSuffix(responseSuffix);
		messagesProvider.setResponseSuffix(responseSuffix);
	}

	/**
	 * Sets the suffix used to recognize fault messages.
	 * 
	 * @see SuffixBasedPortTypesProvider#setFaultSuffix(String)
	 * @see SuffixBasedMessagesProvider#setFaultSuffix(String)
	 */
	public void setFaultSuffix(String faultSuffix) {
		portTypesProvider.setFaultSuffix(faultSuffix);
		messagesProvider.setFaultSuffix(faultSuffix);
	}

	// binding setup

	/**
	 * Indicates if this definition should create a WSDL 1.1 SOAP 1.1 binding in the
	 * definition.
	 * 
	 * @see #setSoapActions(java.util.Properties)
	 * @see #setLocationUri(String)
	 */
	public void setCreateSoap11Binding(boolean createSoap11Binding) {
		soapProvider.setCreateSoap11Binding(createSoap11Binding);
	}

	/**
	 * Indicates if this definition should create a WSDL 1.1 SOAP 1.2 binding in the
	 * definition.
	 * 
	 * @see #setSoapActions(java.util.Properties)
	 * @see #setLocationUri(String)
	 */
	public void setCreateSoap12Binding(boolean createSoap12Binding) {
		soapProvider.setCreateSoap12Binding(createSoap12Binding);
	}

	/**
	 * Sets the SOAP actions for this definition.
	 * <p>
	 * The key is the qualified name of the operation in the port type. The value is the URI of the SOAP action.
	 * 
	 * @see #setCreateSoap11Binding(boolean)
	 * @see #setCreateSoap12Binding(boolean)
	 */
	public void setSoapActions(Properties soapActions) {
		soapProvider.setSoapActions(soapActions);
	}

	/**
	 * Sets the transport URI for the SOAP binding in the WSDL.
	 */
	public void setTransportUri(String transportUri) {
		soapProvider.setTransportUri(transportUri);
	}

	/**
	 * Sets the location URI for the service's port in the WSDL. Default is <code>"/" + bean name</code>.
	 */
	public void setLocationUri(String locationUri) {
		soapProvider.setLocationUri(locationUri);
	}

	public void setServiceName(String serviceName) {
		soapProvider.setServiceName(serviceName);
	}

	private String wsdlTargetNs(String xsdTargetNs) {
		if (xsdTargetNs.endsWith("/")){
			return xsdTargetNs + "service";
		}
		return xsdTargetNs + "/" + "service";
	}
	
	/**
	 * The order matters because delegate.afterPropertiesSet builds the definition from the
	 * providers' current settings. Every default below must be filled in before that call.
	 */
	public void afterPropertiesSet() throws Exception {
		if (schemas == null) {
			throw new IllegalArgumentException("setting 'schemas' is required");
		}

		// The resource loader has to be set before afterPropertiesSet, which is where the schemas
		// are loaded. This local variable hides the field until it is assigned below.
		CommonsXsdSchemaCollection1 schemaCollection = new CommonsXsdSchemaCollection1(schemas);
        schemaCollection.setResourceLoader(new DefaultResourceLoader());
        schemaCollection.afterPropertiesSet();
		this.schemaCollection = schemaCollection;

		typesProvider.setSchemaCollection(schemaCollection);

		// Only the first schema in the collection decides the default namespace. If the collection
		// yields no schemas, this index throws.
		XsdSchema schema = typesProvider.getSchemaCollection().getXsdSchemas()[0];
		
		// There are three cases. If no namespace is set, it is derived from the root xsd. If it
		// equals the root xsd namespace, the suffix is added only when useNsServiceSuffix is true.
		// Any other value is kept as given.
		if (!StringUtils.hasText(delegate.getTargetNamespace())){
			if (useNsServiceSuffix){
				log.warn("no targetNamespace defined, use root xsd ns with suffix 'service'.");
				setTargetNamespace(wsdlTargetNs(schema.getTargetNamespace()));
			} else {
				log.warn("no targetNamespace defined, use root xsd ns, sometimes strange error happen, \n"
						+ "  #STRONG: recommend enable 'useNsServiceSuffix' property.");
				setTargetNamespace(schema.getTargetNamespace());
			}
		} else if (delegate.getTargetNamespace().equals(schema.getTargetNamespace())){
			if (useNsServiceSuffix){
				log.warn("wsdl targetNamespace equals to root xsd, just append suffix 'service'.");
				setTargetNamespace(wsdlTargetNs(schema.getTargetNamespace()));
			} else {
				log.warn("wsdl targetNamespace equals to root xsd, sometimes strange error happen, \n"
						+ "  #STRONG: recommend enable 'useNsServiceSuffix' property.");
			}
		}
		
		// The service name defaults to the port type name plus "Service", so "Order" becomes
		// "OrderService". If neither name is set, the service name stays empty.
		if (!StringUtils.hasText(soapProvider.getServiceName())){
			if (StringUtils.hasText(portTypesProvider.getPortTypeName())){
				soapProvider.setServiceName(portTypesProvider.getPortTypeName() + "Service");
			}
		}
		
		if (!StringUtils.hasText(soapProvider.getLocationUri())) {
			// The location defaults to "/" plus the bean name, so bean "orderWs" gives "/orderWs".
			// This relies on setBeanName having run first.
			soapProvider.setLocationUri("/" + beanName);
		}
		delegate.afterPropertiesSet();
		
		// Initialization fails unless the built definition holds exactly one service.
		if (delegate.getDefinition().getServices().size()!= 1){
			throw new IllegalStateException("required only 1 service in XSD");
		}
	}

	@Override
	public Definition getDefinition() {

		return delegate.getDefinition();
	}

	public Source getSource() {
		return delegate.getSource();
	}

	public void setBeanName(String name) {
		this.beanName = name;
	}

	public String getBeanName() {
		return this.beanName;
	}

	@Override
	public XsdSchemaCollection getSchemaCollection() {
		// Returns null until afterPropertiesSet has run.
		return schemaCollection;
	}

}
