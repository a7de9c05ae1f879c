/*
 * Loads a WSDL resource with wsdl4j, resolving imports relative to that resource, and exposes the
 * parsed definition plus an XSD schema collection built from its inline schemas. Spring sets the
 * properties and application context first, then calls afterPropertiesSet, which does all the
 * work. That method parses, requires exactly one service and optionally rewrites the definition
 * through a WSDLUnifier. It then copies every inline schema, including those in imported
 * definitions, into replayable in-memory resources. Last, it registers the bean with a
 * ServiceManager: the one that was set, or otherwise the single one in the context.
 */
package com.melvitix.pe.channel.ws.wsdl;

import com.melvitix.pe.channel.ws.ServiceDefinition;
import com.melvitix.pe.channel.ws.ServiceManager;
import com.melvitix.pe.channel.ws.soap.addressing.client.WSAddressingHead;
import com.melvitix.pe.channel.ws.support.CommonsXsdSchemaCollection1;
import com.melvitix.pe.util.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.Assert;
import org.springframework.ws.wsdl.WsdlDefinition;
import org.springframework.ws.wsdl.WsdlDefinitionException;
import org.springframework.ws.wsdl.wsdl11.Wsdl11Definition;
import org.springframework.xml.transform.ResourceSource;
import org.springframework.xml.xsd.XsdSchemaCollection;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * 基于 wsdl 文件的服务定义<br>
 * 未设置 serviceManager 时从 ApplicationContext 中查找唯一的 ServiceManager
 */
public class WsdlWebServiceDefinition implements Wsdl11Definition,
		BeanNameAware, InitializingBean, ServiceDefinition, WsdlDefinition,
		ExtWsdlDefinition, ApplicationContextAware {

	/**
	 * Used only to dump the rewritten WSDL at debug level.
	 */
	private final static Log logger = LogFactory
			.getLog(WsdlWebServiceDefinition.class);
	private Log log = LogFactory.getLog(getClass());

	private String beanName;
	private Resource wsdlResource;
	private XsdSchemaCollection schemaCollection;
	private String location;
	/**
	 * Set by afterPropertiesSet; until then this and schemaCollection are null.
	 */
	private Definition definition;

	// Addressing 支持
	private boolean useAddressing = false;
	private WSAddressingHead wsAddressingHead;

	private ApplicationContext appCtx;

	// 对WSDL的唯一化访问
	private boolean unifyWSDL = true;

	/**
	 * Consulted only while unifyWSDL is true, so a replacement must be set before
	 * afterPropertiesSet runs.
	 */
	private WSDLUnifier wsdlUnifier = new DefaultWSDLUnifier();
	// 服务管理接口
	private ServiceManager serviceManager;

	public void setApplicationContext(ApplicationContext ctx) {
		this.appCtx = ctx;
	}

	public WSAddressingHead getWsAddressingHead() {
		return wsAddressingHead;
	}

	public void setWsAddressingHead(WSAddressingHead wsAddressingHead) {
		this.wsAddressingHead = wsAddressingHead;
	}

	public boolean isUseAddressing() {
		return useAddressing;
	}

	public void setUseAddressing(boolean useAddressing) {
		this.useAddressing = useAddressing;
	}

	public void setBeanName(String name) {
		beanName = name;
	}

	public String getBeanName() {
		return beanName;
	}

	public Definition getDefinition() {
		return definition;
	}

	public XsdSchemaCollection getSchemaCollection() {
		return schemaCollection;

	}

	/**
	 * Walks imports before this definition's own types, depth first, so schemas from imported
	 * definitions land in out ahead of the importer's schemas.
	 */
	private void addSchema(Definition def, List<Resource> out)
			throws TransformerException {

		Map<?, ?> imports = def.getImports();
		for (Iterator<?> it = imports.values().iterator(); it.hasNext();) {
			List<?> imps = (List<?>) it.next();
			for (int i = 0; i < imps.size(); i++) {
				Import imp = (Import) imps.get(i);
				addSchema(imp.getDefinition(), out);
			}
		}

		Types types = def.getTypes();
		if (types == null)
			return;

		// 将WSDL内定义的schema加为memory资源
		List<?> xsds = types.getExtensibilityElements();
		for (int i = 0; i < xsds.size(); i++) {
			// Each extensibility element under types is cast to Schema, so any other kind of
			// element there ends in a ClassCastException.
			Element ele = ((Schema) xsds.get(i)).getElement();

			// 避免影响原始的Element
			ele = (Element) ele.cloneNode(true);

			NamedNodeMap attrs = null;
			// A one-slot array lets the value be assigned in the loops below and still be read by
			// the anonymous resource's getDescription.
			final String targetNs[] = new String[1];

			// 获得原始targetNamespace
			attrs = ele.getAttributes();
			// Stays null when neither the schema nor the root declares a targetNamespace; the
			// description then prints "null".
			for (int j = 0; j < attrs.getLength(); j++) {
				Attr attr = (Attr) attrs.item(j);
				if ("targetNamespace".equals(attr.getLocalName())) {
					targetNs[0] = attr.getValue();
				}
			}

			// 借助root element, 向xsd inline内添加缺省的namespace定义(避免外部命名空间遗失)
			Element root = ele.getOwnerDocument().getDocumentElement();

			attrs = root.getAttributes();
			for (int j = 0; j < attrs.getLength(); j++) {
				Attr attr = (Attr) attrs.item(j);

				// Copies each prefixed xmlns declaration the schema does not already have; e.g.
				// root declares xmlns:tns="urn:a" and the schema refers to tns:Order, so the
				// standalone schema can still resolve tns.
				if ("xmlns".equals(attr.getPrefix())) {
					if (!ele.hasAttributeNS(attr.getNamespaceURI(),
							attr.getLocalName())) {
						ele.setAttributeNodeNS((Attr) attr.cloneNode(true));
					}
				} else if ("targetNamespace".equals(attr.getLocalName())
						&& (!ele.hasAttribute("targetNamespace"))) {
					// schema 未指定 targetNamespace 时沿用 root 的
					targetNs[0] = attr.getValue();
					ele.setAttribute("targetNamespace", attr.getValue());
				}
			}

			// 序列化为字节, 供资源重复读取
			final byte[] bytes = XMLUtils.toBytes(new DOMSource(ele));

			final ByteArrayInputStream in = new ByteArrayInputStream(bytes);

			// xsd:schema作InputStreamResource
			InputStreamResource res = new InputStreamResource(in) {
				public String getDescription() {
					return "Inline schema for " + wsdlResource + " targetNamespace: "
							+ targetNs[0];
				}

				// Reports the WSDL's URL, so anything resolving relative paths against this
				// resource uses the WSDL's location.
				public URL getURL() throws IOException {
					return wsdlResource.getURL();
				}

				@Override
				public InputStream getInputStream() throws IOException,
						IllegalStateException {
					// 每次读取都从头开始
					in.reset();
					return in;
				}
			};

			out.add(res);
		}
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Both a set and an existing WSDL resource are preconditions; otherwise an
		// IllegalArgumentException from Assert stops initialisation.
		Assert.notNull(wsdlResource, "wsdl is required");
		Assert
				.isTrue(wsdlResource.exists(), "wsdl '" + wsdlResource
						+ "' is required");

		try {
			WSDLFactory wsdlFactory = WSDLFactory.newInstance();
			WSDLReader wsdlReader = wsdlFactory.newWSDLReader();

			// switch off verbose mode
			wsdlReader.setFeature("javax.wsdl.verbose", false);

			// 获得wsdl4j内部的文档定义(WSDL + all Import)
			definition = wsdlReader.readWSDL(new Locator(this));

			// Zero services or two or more both fail here.
			if (definition.getServices().size() != 1) {
				throw new IllegalStateException("required only 1 service in WSDL");
			}

			// unify the WSDL.
			if (unifyWSDL) {
				// The rewritten WSDL is serialised only when the unifier reports a change and
				// debug logging is on.
				boolean modified = wsdlUnifier.unify(definition);
				if (modified && logger.isDebugEnabled()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					WSDLWriter wsdlWriter = wsdlFactory.newWSDLWriter();
					wsdlWriter.writeWSDL(definition, out);
					logger.debug(new String(out.toByteArray()));
				}
			}

		} catch (WSDLException ex) {
			throw new WsdlDefinitionException(ex.getMessage(), ex);
		}

		// Runs after unification, so the schema collection reflects any rewritten definition.
		List<Resource> schemas = new ArrayList<Resource>();
		addSchema(definition, schemas);

		Resource res[] = schemas.toArray(new Resource[0]);
		CommonsXsdSchemaCollection1 schemaCollection = new CommonsXsdSchemaCollection1(
				res);
		schemaCollection.setResourceLoader(new DefaultResourceLoader());
		schemaCollection.afterPropertiesSet();

		this.schemaCollection = schemaCollection;

		// Without an explicit ServiceManager, the context must hold exactly one; any other count
		// throws with that count in the message.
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

	/**
	 * 获得wsdl对应的XML Source
	 * 
	 * @return WSDL document source
	 */
	public Source getSource() {
		try {
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			return new ResourceSource(xmlReader, wsdlResource);
		} catch (SAXException ex) {
			throw new WsdlDefinitionException("Could not create XMLReader", ex);
		} catch (IOException ex) {
			throw new WsdlDefinitionException("Could not create source from "
					+ wsdlResource, ex);
		}
	}

	/**
	 * 设置ServiceDefinition的资源地址
	 * 
	 * @param wsdlResource
	 *            资源地址
	 */
	public void setWsdl(Resource wsdlResource) {
		this.wsdlResource = wsdlResource;
	}

	/**
	 * @param location
	 *            the location uri
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * Resolves the WSDL and its imports for wsdl4j and records the most recent import as a path
	 * relative to the WSDL's directory.
	 */
	static class Locator implements WSDLLocator {

		WsdlWebServiceDefinition handle;

		Resource base;

		String baseURI;

		URI basePath;

		String last;

		Locator(WsdlWebServiceDefinition base) {
			this.handle = base;

			this.base = base.wsdlResource;
			try {

				this.baseURI = this.base.getURI().toString();
				// The base path is the URI up to the last slash; e.g.
				// "jar:file:/x.jar!/wsdl/a.wsdl" becomes the opaque "jar:file:/x.jar!/wsdl", which
				// normalize turns into "file:/x.jar!/wsdl". A URI with no slash makes substring
				// throw, wrapped below as IllegalArgumentException.
				this.basePath = normalize(new URI(baseURI.substring(0,
						baseURI.lastIndexOf("/"))));
			} catch (Exception e) {
				IllegalArgumentException e1 = new IllegalArgumentException();
				e1.initCause(e);
				throw e1;
			}
		}

		public void close() {
		}

		/**
		 * Re-reads the WSDL through getSource each time it is called.
		 */
		public InputSource getBaseInputSource() {
			try {
				InputStream defStream = XMLUtils.toInputStream(handle
						.getSource());
				return new InputSource(defStream);

			} catch (TransformerException e) {
				IllegalArgumentException e1 = new IllegalArgumentException();
				e1.initCause(e);
				throw e1;
			}
		}

		public String getBaseURI() {
			return this.baseURI;
		}

		/**
		 * Opaque URIs such as jar: ones are reduced to their scheme-specific part so relativize
		 * can compare hierarchical paths.
		 */
		private URI normalize(URI uri) throws URISyntaxException {
			URI firstURI = uri;

			if (firstURI.isOpaque()) {
				firstURI = new URI(firstURI.getSchemeSpecificPart());
			}

			return firstURI;
		}

		public InputSource getImportInputSource(String path, String file) {
			try {
				Resource target = new UrlResource(path).createRelative(file);

				URI targetURI = normalize(target.getURI());

				// E.g. base path file:/srv/wsdl and target file:/srv/wsdl/xsd/b.xsd give last
				// "xsd/b.xsd"; a target outside that directory comes back from relativize as the
				// full target URI.
				last = basePath.relativize(targetURI).toString();

				return new InputSource(target.getInputStream());
			} catch (Exception e) {
				IllegalArgumentException e1 = new IllegalArgumentException();
				e1.initCause(e);
				throw e1;
			}
		}

		public String getLatestImportURI() {
			try {
				// Rebuilds the import's URI from the original resource, so it keeps the resource's
				// own scheme (e.g. jar:) rather than the normalised form.
				return base.createRelative(last).getURI().toString();

			} catch (IOException e) {
				IllegalArgumentException e1 = new IllegalArgumentException();
				e1.initCause(e);
				throw e1;
			}
		}
	}

	/**
	 * @param serviceManager
	 *            the serviceManager to set
	 */
	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public void setUnifyWSDL(boolean unifyWSDL) {
		this.unifyWSDL = unifyWSDL;
	}

	public void setWsdlUnifier(WSDLUnifier wsdlUnifier) {
		this.wsdlUnifier = wsdlUnifier;
	}
}
