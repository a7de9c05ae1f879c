/*
 * Builds lookup tables, keyed by the element QName of a SOAP body part, from WSDL service
 * definitions. Each table maps such an element to a service bean id, endpoint address, schema
 * validator, operation, message mapper, addressing settings, SOAP action, header elements or SOAP
 * version. injectServiceDefinition resolves the address and validator, optionally defines SDO
 * types, then walks the WSDL through addMessage. addMessage passes each binding operation's input
 * and output to addMessageEx, which registers body elements through addMessage/addPart and header
 * elements through addSoapHeader. The getters only read these maps, so a name that was never
 * registered gives null or a default.
 */
package com.melvitix.pe.channel.ws;

import com.melvitix.pe.channel.ws.databinding.stax.mapper.MapperFactory;
import com.melvitix.pe.channel.ws.databinding.stax.mapper.Mapping;
import com.melvitix.pe.channel.ws.databinding.stax.mapper.MessageMapper;
import com.melvitix.pe.channel.ws.databinding.stax.mapper.SimpleMapping;
import com.melvitix.pe.channel.ws.soap.addressing.client.WSAddressingHead;
import com.melvitix.pe.channel.ws.support.CommonsXsdSchemaCollection1;
import com.melvitix.pe.channel.ws.wsdl.ExtWsdlDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLElement;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.http.HTTPOperation;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.ws.soap.SoapVersion;

public abstract class AbstractServiceManager implements ApplicationContextAware, InitializingBean,ServiceManager{
	private static Log logger = LogFactory.getLog(AbstractServiceManager.class);
	private ApplicationContext applicationContext;
	/**
	 * Every qname2* map is keyed by a body element QName; the header maps hold the header element
	 * QNames seen for that body element.
	 */
	private Map<QName, String> qname2Id =new HashMap<QName, String>();//服务名称-》服务id映射表
	private Map<QName, String> qname2Loc=new HashMap<QName, String>();//服务名称-》服务地址映射表
	/**
	 * Keyed only by the input body element, so the action is looked up by the request's root
	 * element.
	 */
	private Map<QName, String> qname2SoapAction=new HashMap<QName, String>();
	private Map<QName, SchemaValidator> qname2Validator =new HashMap<QName, SchemaValidator>();
	private Map<QName, Operation> qname2Operation =new HashMap<QName, Operation>();
	private Map<QName, MessageMapper> qname2Mapper=new HashMap<QName, MessageMapper>();
	private Map<QName, Boolean> qname2UseAddressing=new HashMap<QName, Boolean>();
	private Map<QName, WSAddressingHead> qname2AdressingHead=new HashMap<QName, WSAddressingHead>();
	private Map<QName,List<QName>> qname2SoapInputHeader=new HashMap<QName, List<QName>>();
	private Map<QName,List<QName>> qname2SoapOutputHeader=new HashMap<QName, List<QName>>();
	private Map<QName,SoapVersion> qname2SoapVersion=new HashMap<QName, SoapVersion>();
	
	/**
	 * When true, defineSdoTypes runs for each definition and no MapperFactory is built, so
	 * qname2Mapper stays empty and getMessageMapper returns null; when false, a MapperFactory
	 * creates a mapper for each registered message.
	 */
	private boolean useSdo =true;
	/**
	 * Used only when useSdo is false, as the mapping given to each MapperFactory.
	 */
	private Mapping mapping =new SimpleMapping();
	
	public void setUseSdo(boolean useSdo) {
		this.useSdo = useSdo;
	}
	public void setXmlMapping(Mapping mapping) {
		this.mapping = mapping;
	}
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext=applicationContext;
	}
	
	/**
	 * Recurses into imported definitions before handling this one's bindings. An element
	 * registered by both an import and the importing definition ends up with the importing
	 * definition's values, and a duplicate warning is logged.
	 */
	private void addMessage(String serviceBeanName,Definition wsdl,String loc,
			SchemaValidator validator,
			org.apache.ws.commons.schema.XmlSchemaCollection schemaCollection,
			boolean isUseAddressing,
			WSAddressingHead addressingHead) throws Exception{
		Map imports = wsdl.getImports();
		for (Iterator it = imports.values().iterator(); it.hasNext();) {
			List importList = (List) it.next();
			for (int i = 0; i < importList.size(); i++) {
				Import imp = (Import) importList.get(i);
				addMessage(serviceBeanName, imp.getDefinition(), loc,
						validator, schemaCollection,isUseAddressing,addressingHead);
			}
		}
		// One factory is built per definition, using that definition's own namespace declarations.
		MapperFactory mapperFactory =(!useSdo)?
				new MapperFactory(mapping,schemaCollection,wsdl.getNamespaces()):null;
		for(Iterator bit=wsdl.getBindings().values().iterator();bit.hasNext();){
			Binding binding=(Binding)bit.next();
			List bindingOperations=binding.getBindingOperations();
			for(Iterator boit=bindingOperations.iterator();boit.hasNext();){
				BindingOperation bindingOperation=(BindingOperation)boit.next();
				Operation operation=bindingOperation.getOperation();
				BindingInput bindingInput=bindingOperation.getBindingInput();
				Message inputMessage=null;
				// An operation with no input or output leaves the message null; the matching
				// binding element is then usually absent, and addMessageEx returns at once.
				if(operation.getInput()!=null)
					inputMessage=operation.getInput().getMessage();
				// Input headers go to qname2SoapInputHeader and output headers to
				// qname2SoapOutputHeader; the same helper serves both directions.
				addMessageEx(operation,bindingInput,inputMessage,qname2SoapInputHeader, serviceBeanName, wsdl, loc, validator, isUseAddressing, addressingHead, mapperFactory);
				BindingOutput bindingOutput=bindingOperation.getBindingOutput();
				
				Message outputMessage=null;
				if(operation.getOutput()!=null)
					outputMessage=operation.getOutput().getMessage();
				addMessageEx(operation,bindingOutput,outputMessage,qname2SoapOutputHeader, serviceBeanName, wsdl, loc, validator, isUseAddressing, addressingHead, mapperFactory);
				//binding extensibility extension elements
				//soap:operation's soapAction ,currently support soap 1.1 only
				List eles=bindingOperation.getExtensibilityElements();
				// Operations without binding extensions skip soapAction registration but keep what
				// addMessageEx already recorded.
				if(eles==null||eles.isEmpty())
					continue;
				for(Iterator eleIt=eles.iterator();eleIt.hasNext();){
					Object obj=eleIt.next();
					if(obj instanceof SOAPOperation){
						SOAPOperation ele=(SOAPOperation)obj;
						String soapAction=ele.getSoapActionURI();
						if(soapAction!=null&&soapAction.length()!=0){
							// The action is stored under the input body element; with no input
							// message this QName is null, so the action goes under the null key.
							QName n=getBodyMessageQName(bindingInput, inputMessage);
							qname2SoapAction.put(n, soapAction);
							if(logger.isTraceEnabled())logger.trace("SOAP Action: "+n+"->"+soapAction);
						}
						// Only the first soap:operation element is read; an empty soapAction is
						// not stored but still ends the search.
						break;
					}else if(obj instanceof HTTPOperation){
					}
				}
			}
		}
	}
	/**
	 * Despite the parameter names, this handles either a binding input or a binding output
	 * together with its message. Body elements register the message's element in every table, and
	 * header elements are appended to soapHeaderMap under the body element of the same binding
	 * element.
	 */
	private void addMessageEx(Operation operation,WSDLElement bindingOutput,Message outputMessage,Map<QName,List<QName>> soapHeaderMap,String serviceBeanName,Definition wsdl, String loc,
			SchemaValidator validator,
			 boolean isUseAddressing,
			WSAddressingHead addressingHead,
			MapperFactory mapperFactory)throws Exception{
		//binding extensibility extension elements
		if(bindingOutput==null)
			return;
		List outputs=bindingOutput.getExtensibilityElements();
		if(outputs==null)
			return;
		for(Iterator outputIt=outputs.iterator();outputIt.hasNext();){
			Object obj=outputIt.next();
			QName partElementQName=null;
			if(obj instanceof SOAPBody){
				SOAPBody body=(SOAPBody)obj;
				List parts=body.getParts();
				// With a parts attribute only the first listed part is registered; for example
				// parts="a b" registers only a's element.
				if(parts!=null&&!parts.isEmpty()){
					String partName=(String)parts.get(0);
					addPart(serviceBeanName,outputMessage,partName,loc,validator,operation, mapperFactory,isUseAddressing,addressingHead,SoapVersion.SOAP_11);
			    }else{
					// Without a parts attribute the whole message is taken, and it must have
					// exactly one element part.
					addMessage(serviceBeanName,outputMessage,loc,validator,operation, mapperFactory,isUseAddressing,addressingHead,SoapVersion.SOAP_11);
				}
			}else if(obj instanceof SOAP12Body){
				SOAP12Body body=(SOAP12Body)obj;
				List parts=body.getParts();
				if(parts!=null&&!parts.isEmpty()){
					String partName=(String)parts.get(0);
					addPart(serviceBeanName,outputMessage,partName,loc,validator,operation, mapperFactory,isUseAddressing,addressingHead,SoapVersion.SOAP_12);
				}else{
					addMessage(serviceBeanName,outputMessage,loc,validator,operation, mapperFactory,isUseAddressing,addressingHead,SoapVersion.SOAP_12);
				}
			}else if(obj instanceof SOAPHeader){
				// partElementQName is declared inside the loop, so the body element is looked up
				// again for each header.
				if(partElementQName==null)partElementQName=getBodyMessageQName(bindingOutput, outputMessage);
				SOAPHeader header=(SOAPHeader)obj;
				// The header message is resolved only in the definition currently being walked; a
				// message that cannot be found there is skipped.
				Message message=wsdl.getMessage(header.getMessage());
				if(message==null)continue;
				String partName=header.getPart();
				// With no part attribute, the header message must have a single element part, or
				// registration fails with an exception.
				if(partName==null){
					Collection parts=message.getParts().values();
					if(parts.size()!=1)
						throw new IllegalArgumentException("document_literal_wrap require only one part in message");
					Part part=(Part)parts.iterator().next();
					QName qn=part.getElementName();
					if(qn==null)
						throw new IllegalArgumentException("document_literal_wrap require message part use element only");
					
					addSoapHeader(soapHeaderMap, partElementQName, qn);
					continue;
				}
				Part part=message.getPart(partName);
				// A named header part that is missing from the message is skipped without error.
				if(part==null)
					continue;
				
				QName qn=part.getElementName();
				if(qn==null)
					throw new IllegalArgumentException("document_literal_wrap require message part use element only");
				addSoapHeader(soapHeaderMap, partElementQName, qn);
			}else if(obj instanceof SOAP12Header){
				if(partElementQName==null)partElementQName=getBodyMessageQName(bindingOutput, outputMessage);
				SOAP12Header header=(SOAP12Header)obj;
				Message message=wsdl.getMessage(header.getMessage());
				if(message==null)continue;
				String partName=header.getPart();
				if(partName==null){
					Collection parts=message.getParts().values();
					if(parts.size()!=1)
						throw new IllegalArgumentException("document_literal_wrap require only one part in message");
					Part part=(Part)parts.iterator().next();
					QName qn=part.getElementName();
					if(qn==null)
						throw new IllegalArgumentException("document_literal_wrap require message part use element only");
					addSoapHeader(soapHeaderMap, partElementQName, qn);
					continue;
				}
				Part part=message.getPart(partName);
				if(part==null)
					continue;
				QName qn=part.getElementName();
				if(qn==null)
					throw new IllegalArgumentException("document_literal_wrap require message part use element only");
				addSoapHeader(soapHeaderMap, partElementQName, qn);
			}
		}
	}
	/**
	 * Finds the root element carried by a binding element's body. The first SOAP 1.1 or 1.2 body
	 * element decides the result: either the element of the first listed part, or the element of
	 * the message's only part. It returns null when there is no binding element, no body, or no
	 * message. For example, parts="in" picks in's element even if the message has other parts.
	 */
	private QName getBodyMessageQName(WSDLElement bindingOutput,Message outputMessage){
		if(bindingOutput==null)
			return null;
		List outputs=bindingOutput.getExtensibilityElements();
		if(outputs==null)
			return null;
		for(Iterator outputIt=outputs.iterator();outputIt.hasNext();){
			Object obj=outputIt.next();
			if(obj instanceof SOAPBody){
				SOAPBody body=(SOAPBody)obj;
				List partsList=body.getParts();
				if(partsList!=null&&!partsList.isEmpty()){
					if(outputMessage!=null){//document_litral:body > part > element
 						Part part=outputMessage.getPart((String)partsList.get(0));
						QName qn=part.getElementName();
						if(qn==null)
							throw new IllegalArgumentException("document_literal_wrap require message part use element only:"+outputMessage.getQName());
						return qn;
					}else//rpc_litral:body > part > name
						return null;
				}else{
					if(outputMessage!=null){//document_literal_wrap: body > message > part > element
						Collection parts=outputMessage.getParts().values();
						if(parts.size()!=1)
							throw new IllegalArgumentException("document_literal_wrap require only one part in message '"+outputMessage.getQName()+"'");
						Part part=(Part)parts.iterator().next();
						QName qn=part.getElementName();
						if(qn==null)
							throw new IllegalArgumentException("document_literal_wrap require message part use element only:"+outputMessage.getQName());
						return qn;
					}else//rpc_litral:body > message > part > name
						return null;
				}
			}else if(obj instanceof SOAP12Body){
				SOAP12Body body=(SOAP12Body)obj;
				List partsList=body.getParts();
				if(partsList!=null&&!partsList.isEmpty()){
					if(outputMessage!=null){
						Part part=outputMessage.getPart((String)partsList.get(0));
						QName qn=part.getElementName();
						if(qn==null)
							throw new IllegalArgumentException("document_literal_wrap require message part use element only:"+outputMessage.getQName());
						return qn;
					}else
						 return null;
				}else{
					if(outputMessage!=null){
						Collection parts=outputMessage.getParts().values();
						if(parts.size()!=1)
							throw new IllegalArgumentException("document_literal_wrap require only one part in message '"+outputMessage.getQName()+"'");
						Part part=(Part)parts.iterator().next();
						QName qn=part.getElementName();
						if(qn==null)
							throw new IllegalArgumentException("document_literal_wrap require message part use element only:"+outputMessage.getQName());
						return qn;
					}else
						return null;
				}
			}
		}
		return null;
	}
	/**
	 * Creates the list on first use and appends in call order, keeping duplicates; the
	 * single-header getters return the first entry.
	 */
	private void addSoapHeader(Map<QName,List<QName>> map,QName n,QName qname){
		List<QName> list =map.get(n);
		if(list==null){
			list=new ArrayList<QName>();
			map.put(n, list);
		}
		list.add(qname);
	}
	/**
	 * Registers the element of a single-part message in every table. Later calls for the same
	 * element overwrite earlier values, except addressingHead, mapper and version, which are only
	 * written when non-null.
	 */
	private void addMessage(String serviceBeanName,Message message,String loc,SchemaValidator validator,Operation op,MapperFactory mapperFactory,
			 boolean useAddressing,
			WSAddressingHead addressingHead,SoapVersion soapVersion)throws Exception{

		MessageMapper mapper=(mapperFactory!=null)?mapperFactory.createMessageMapper(message):null;
		Collection parts=message.getParts().values();
		if(parts.size()!=1)
			throw new IllegalArgumentException("document_literal_wrap require only one part in message '"+message.getQName()+"',bean name:"+serviceBeanName);
		Part part=(Part)parts.iterator().next();
		QName n=part.getElementName();
		if(n==null)
			throw new IllegalArgumentException("document_literal_wrap require message '"+message.getQName()+"' part use element only,bean name:"+serviceBeanName);
		qname2Operation.put(n, op);
		// put returns the previous bean id, which signals a duplicate; the warning is logged only
		// after every table has been overwritten.
		String oid=qname2Id.put(n, serviceBeanName);
		qname2Loc.put(n, loc);
		qname2Validator.put(n, validator);
		qname2UseAddressing.put(n, new Boolean(useAddressing));
		if(addressingHead!=null)
			qname2AdressingHead.put(n, addressingHead);
		if(mapper!=null)
			qname2Mapper.put(n, mapper);
		if(soapVersion!=null)
			qname2SoapVersion.put(n, soapVersion);
		if(oid!=null)
			logger.warn("duplicated element defined: "+n+" in service "+serviceBeanName+" and "+oid);
	}
	/**
	 * Same as the message variant, but selects the named part; a missing part registers nothing
	 * and raises no error.
	 */
	private void addPart(String serviceBeanName,Message message,String partName,String loc,SchemaValidator validator,Operation op,MapperFactory mapperFactory,
			 boolean useAddressing,
			WSAddressingHead addressingHead,SoapVersion soapVersion)throws Exception{
		MessageMapper mapper=(mapperFactory!=null)?mapperFactory.createMessageMapper(message):null;
		Part part=message.getPart(partName);
		if(part==null)
			return;
		QName n=part.getElementName();
		if(n==null)
			throw new IllegalArgumentException("document_literal_wrap require message '"+message.getQName()+"' part use element only,bean name:"+serviceBeanName);
		qname2Operation.put(n, op);
		String oid=qname2Id.put(n, serviceBeanName);
		qname2Loc.put(n, loc);
		qname2Validator.put(n, validator);
		qname2UseAddressing.put(n, new Boolean(useAddressing));
		if(addressingHead!=null)
			qname2AdressingHead.put(n, addressingHead);
		if(mapper!=null)
			qname2Mapper.put(n, mapper);
		if(soapVersion!=null)
			qname2SoapVersion.put(n, soapVersion);
		if(oid!=null)
			logger.warn("duplicated element defined: "+n+" in service "+serviceBeanName+" and "+oid);
	}
	
	/**
	 * Gives this manager to every ServiceManagerAware bean in the context; it relies on
	 * setApplicationContext having run first, which Spring does for ApplicationContextAware beans.
	 */
	public void afterPropertiesSet() throws Exception {
		Map<String,ServiceManagerAware> awares=applicationContext.getBeansOfType(ServiceManagerAware.class);
		for(Iterator<ServiceManagerAware> it=awares.values().iterator();it.hasNext();)
			it.next().setServiceManager(this);
	}
	/**
	 * Order matters: address, validator, SDO types, then the WSDL walk that fills the tables with
	 * these values.
	 */
	public void injectServiceDefinition(ServiceDefinition serviceDefinition)throws Exception{
		ServiceDefinition def= serviceDefinition;
		String serviceBeanName =serviceDefinition.getBeanName();
		Definition wsdl=def.getDefinition();
		String loc=null;
		boolean useAddressing =false;
		WSAddressingHead addressingHead=null;
		if(def instanceof ExtWsdlDefinition){
			ExtWsdlDefinition wsdlDef=(ExtWsdlDefinition)def;
			if(wsdlDef.getLocation()!=null)
				loc=wsdlDef.getLocation();
			useAddressing=wsdlDef.isUseAddressing();
			addressingHead=wsdlDef.getWsAddressingHead();
		}
		// A location configured on an ExtWsdlDefinition takes priority; otherwise the WSDL port
		// address is used.
		if(loc==null)//not configured: use the port address of the wsdl
			loc=getLocation(wsdl);
		// One validator per definition is shared by every element that definition registers.
		SchemaValidator validator =new SchemaValidator(def.getSchemaCollection().createValidator());
		// The schema collection must be a CommonsXsdSchemaCollection1; any other type causes a
		// ClassCastException here.
		XmlSchemaCollection schemaCollection =((CommonsXsdSchemaCollection1)def.getSchemaCollection()).getSchemasCollection();
		if(useSdo)
			defineSdoTypes(serviceBeanName, def);
		addMessage(serviceBeanName, wsdl, loc, validator, schemaCollection,useAddressing,addressingHead);
	}
	protected abstract void defineSdoTypes(String serviceBeanName,ServiceDefinition def);
	/**
	 * Reads only the first service. That service must have exactly one port, whose first
	 * extensibility element must be a SOAP 1.1 or 1.2 address; otherwise an IllegalStateException
	 * is thrown.
	 */
	private String getLocation(Definition wsdl){
		String loc=null;
		Service service=(Service)wsdl.getServices().values().iterator().next();
		Map ports =service.getPorts();
		if(ports.size()==1){
			Port port=(Port)ports.values().iterator().next();
			ExtensibilityElement el=(ExtensibilityElement)port.getExtensibilityElements().get(0);
			if(el instanceof SOAPAddress)
				loc=((SOAPAddress)el).getLocationURI();
			else if(el instanceof SOAP12Address)
				loc=((SOAP12Address)el).getLocationURI();
			else
				throw new IllegalStateException("unsupported address: "+el.getElementType());
			return loc;
		}
		throw new IllegalStateException("only one port required in wsdl's service:"+wsdl.getDocumentBaseURI());
	}
	public String getServiceId(QName qname){
		return qname2Id.get(qname);
	}
	public String getLocation(QName qname){
		return qname2Loc.get(qname);
	}
	/**
	 * An operation is one-way when it has no output message; an unregistered name throws rather
	 * than returning false.
	 */
	public boolean isOneway(QName qname) {
		Operation op=qname2Operation.get(qname);
		if(op==null)
			throw new IllegalStateException("no operation defined for: "+qname);
		return op.getOutput()==null;
	}
	/**
	 * The stored Boolean is unboxed, so a name never registered causes a NullPointerException.
	 */
	public boolean isUseAddressing(QName qname) {
		return qname2UseAddressing.get(qname).booleanValue();
	}
	public WSAddressingHead getWsAddressingHead(QName qname) {
		return qname2AdressingHead.get(qname);
	}

	public SchemaValidator getValidator(QName qname) {
		return qname2Validator.get(qname);
	}
	public MessageMapper getMessageMapper(QName qname) {
		return qname2Mapper.get(qname);
	}
	public String getSoapAction(QName qname){
		return qname2SoapAction.get(qname);
	}
	/**
	 * Returns only the first header element listed for this body element, or null if there is
	 * none.
	 */
	public QName getSoapInputHeader(QName qname) {
		List<QName> list=qname2SoapInputHeader.get(qname);
		if(list==null||list.isEmpty())
			return null;
		return list.get(0);
	}
	public List<QName> getAllSoapInputHeader(QName qname) {
		return qname2SoapInputHeader.get(qname);
	}
	public QName getSoapOutputHeader(QName qname) {
		List<QName> list=qname2SoapOutputHeader.get(qname);
		if(list==null||list.isEmpty())
			return null;
		return list.get(0);
	}
	public List<QName> getAllSoapOutputHeader(QName qname) {
		return qname2SoapOutputHeader.get(qname);
	}
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	/**
	 * Names without a recorded version fall back to SOAP 1.1.
	 */
	public SoapVersion getSoapVersion(QName qname) {
		SoapVersion version=qname2SoapVersion.get(qname);
		return (version==null)?SoapVersion.SOAP_11:version;
	}
}
