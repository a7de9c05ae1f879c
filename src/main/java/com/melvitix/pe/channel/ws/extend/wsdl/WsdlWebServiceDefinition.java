/*
 * Loads a WSDL 1.1 document from a configured resource at bean initialization, optionally
 * normalizes it through a WSDLUnifier, and exposes both the raw XML source and a schema collection
 * built from the inline schemas. afterPropertiesSet reads the document through the nested Locator,
 * which resolves imports relative to the importing document's URL. It then walks the definition
 * and its imports with addSchema, turning each types schema into a standalone resource that can be
 * read again. The wsdl resource must be set before initialization, and getDefinition and
 * getSchemaCollection return null until afterPropertiesSet succeeds.
 */
package com.melvitix.pe.channel.ws.extend.wsdl;

import com.melvitix.pe.channel.ws.ServiceDefinition;
import com.melvitix.pe.channel.ws.soap.addressing.client.WSAddressingHead;
import com.melvitix.pe.channel.ws.support.CommonsXsdSchemaCollection1;
import com.melvitix.pe.channel.ws.wsdl.DefaultWSDLUnifier;
import com.melvitix.pe.channel.ws.wsdl.ExtWsdlDefinition;
import com.melvitix.pe.channel.ws.wsdl.WSDLUnifier;
import com.melvitix.pe.util.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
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
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.Assert;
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
 * Implements Wsdl11Definition so the WSDL can be published, and InitializingBean so the container
 * calls afterPropertiesSet after all setters. The addressing flag, addressing head and location
 * are only stored and returned here.
 */
public class WsdlWebServiceDefinition implements Wsdl11Definition, BeanNameAware, InitializingBean, ExtWsdlDefinition, ServiceDefinition {

	/** Logger */
	private static final Log logger = LogFactory.getLog(WsdlWebServiceDefinition.class);

	/** beanName */
	private String beanName;

	/** wsdl resource */
	private Resource wsdlResource;

	/** schemaCollection */
	private XsdSchemaCollection schemaCollection;

	/** location */
	private String location;

	/** WSDL definition read from the wsdl resource */
	private javax.wsdl.Definition definition;

	/** Whether use WS-Addressing */
	private boolean useAddressing = false;

	/** wsAddressingHead */
	private WSAddressingHead wsAddressingHead;

	/** Whether unify WSDL */
	private boolean unifyWSDL = true;

	/** wsdlUnifier */
	private WSDLUnifier wsdlUnifier = new DefaultWSDLUnifier();

	/**
	 * Get wsAddressingHead
	 * @return the wsAddressingHead
	 */
	public WSAddressingHead getWsAddressingHead() {
		return wsAddressingHead;
	}

	/**
	 * Set wsAddressingHead
	 * @param wsAddressingHead the wsAddressingHead to set
	 */
	public void setWsAddressingHead(WSAddressingHead wsAddressingHead) {
		this.wsAddressingHead = wsAddressingHead;
	}

	/**
	 * Get useAddressing
	 * @return the useAddressing
	 */
	public boolean isUseAddressing() {
		return useAddressing;
	}

	/**
	 * Set useAddressing
	 * @param useAddressing the useAddressing to set
	 */
	public void setUseAddressing(boolean useAddressing) {
		this.useAddressing = useAddressing;
	}

	/**
	 * Set beanName
	 * @param name beanName
	 */
	public void setBeanName(String name) {
		this.beanName = name;
	}

	public String getBeanName() {
		return beanName;
	}

    /**
     * Get the wsdl definition.
     */
    public Definition getDefinition() {
        // Null before afterPropertiesSet; afterwards it holds the parsed definition, unified in
        // place when unifyWSDL is true.
        return definition;
    }

    /**
     * schemaCollection
     * @see org.springframework.ws.wsdl.wsdl11.Wsdl11Definition#getSchemaCollection()
     */
    public XsdSchemaCollection getSchemaCollection() {
        // Null until afterPropertiesSet completes, because it is assigned only after the
        // collection has initialized without error.
        return schemaCollection;
    }

    /**
     * Collects inline schemas depth-first, visiting imported definitions before this one's types,
     * so an imported WSDL's schemas come earlier in the list. getImports maps each namespace to a
     * list of Import, hence the nested loop. Nothing records visited definitions, so a definition
     * imported twice contributes its schemas twice.
     */
    private void addSchema(javax.wsdl.Definition definition, List<Resource> schemas) throws TransformerException {
        Map<?, ?> imports = definition.getImports();
        for (Iterator<?> it = imports.values().iterator(); it.hasNext();) {
            List<?> imps = (List<?>) it.next();
            for (int i = 0; i < imps.size(); ++i) {
                Import imp = (Import) imps.get(i);
                addSchema(imp.getDefinition(), schemas);
            }
        }
        Types types = definition.getTypes();
        // A definition without a types section adds nothing of its own, though its imports have
        // already been walked above.
        if (types == null) {
            return;
        }
        List<?> xsds = types.getExtensibilityElements();
        for (int i = 0; i < xsds.size(); ++i) {
            // Assumes every extensibility element under types is a Schema.
            Element ele = ((Schema) xsds.get(i)).getElement();

            // Works on a deep copy so the attributes added below do not change the DOM held by the
            // parsed definition.
            ele = (Element) ele.cloneNode(true);
            
            // A one-element array lets the anonymous resource below read the namespace that these
            // loops find.
            final String[] targetNs = new String[1];
            NamedNodeMap attrs = ele.getAttributes();
            for (int j = 0; j < attrs.getLength(); ++j) {
                Attr attr = (Attr) attrs.item(j);
                if ("targetNamespace".equals(attr.getLocalName())) {
                    targetNs[0] = attr.getValue();
                }
            }

            // The clone keeps its owner document, so root is the WSDL document's root element.
            // Prefixed declarations there, such as xmlns:tns, are copied onto the schema unless it
            // already declares that prefix, so the prefixes it uses still resolve once it is
            // serialized on its own.
            Element root = ele.getOwnerDocument().getDocumentElement();
            attrs = root.getAttributes();
            for (int j = 0; j < attrs.getLength(); ++j) {
                Attr attr = (Attr) attrs.item(j);
                if ("xmlns".equals(attr.getPrefix())) {
                    if (!ele.hasAttributeNS(attr.getNamespaceURI(), attr.getLocalName())) {
                        ele.setAttributeNodeNS((Attr) attr.cloneNode(true));
                    }
                } else if ("targetNamespace".equals(attr.getLocalName()) && !ele.hasAttribute("targetNamespace")) {
                    targetNs[0] = attr.getValue();
                    ele.setAttribute("targetNamespace", attr.getValue());
                }
            }

            // The schema is serialized once, and every later read reuses these bytes.
            byte[] bytes = XMLUtils.toBytes(new DOMSource(ele));
            final ByteArrayInputStream in = new ByteArrayInputStream(bytes);

            // The resource reports the WSDL's URL as its own, so relative locations resolved
            // against it point next to the WSDL file.
            schemas.add(new InputStreamResource(in) {
                public String getDescription() {
                    return "Inline schema for " + wsdlResource + " targetNamespace: " + targetNs[0];
                }

                public URL getURL() throws IOException {
                    return wsdlResource.getURL();
                }

                public InputStream getInputStream() throws IOException, IllegalStateException {
                    // reset rewinds to position 0, the default mark, so the schema can be read
                    // more than once. Every call returns the same stream object, so a caller still
                    // holding an earlier stream is rewound as well.
                    in.reset();
                    return in;
                }
            });
        }
    }

	/**
	 * <ol>
	 * <li> 通过wsdl resource获得Definition对象
	 * <li> 统一规格化WSDL
	 * <li> 获得Definition对象中的Types对象，取得scheme，设置到schemaCollection
	 * </ol>
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {
		// A missing or nonexistent resource fails here with IllegalArgumentException, before any
		// parsing starts.
		Assert.notNull(wsdlResource, "wsdl is required");
		Assert.isTrue(wsdlResource.exists(), "wsdl '" + wsdlResource + "' is required");
		try {
			// get the Definition object
			WSDLFactory wsdlFactory = WSDLFactory.newInstance();
			WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
			// Turns off WSDL4J's progress output while reading.
			wsdlReader.setFeature("javax.wsdl.verbose", false);
			// Locator supplies the base document and resolves each import against the URL of the
			// document that imports it.
			definition = wsdlReader.readWSDL(new Locator(this));
			// Exactly one service element is required; zero or two or more both fail here.
			if (definition.getServices().size() != 1) {
				throw new IllegalStateException("required only 1 service in WSDL");
			}
			
			if (unifyWSDL) {
				// unify may rewrite the definition in place, and its result only reports whether
				// anything changed.
				boolean modified = wsdlUnifier.unify(definition);
				
				// The rewritten WSDL is written out and logged only when it changed and debug
				// logging is on. new String uses the platform default charset.
				if (modified && logger.isDebugEnabled()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					WSDLWriter wsdlWriter = wsdlFactory.newWSDLWriter();
					wsdlWriter.writeWSDL(definition, out);
					logger.debug(new String(out.toByteArray()));
				}
			}
		}
		catch (WSDLException ex) {
			// WSDL parsing errors are rethrown as WsdlDefinitionException with the original as
			// cause, while the IllegalStateException above passes through unchanged.
			throw new WsdlDefinitionException(ex.getMessage(), ex);
		}

		// Create the SchemaCollection from <wsdl:types>
        List<Resource> schemas = new ArrayList<Resource>();
        // Schemas are collected after unifying, so they reflect any changes the unifier made to
        // types.
        addSchema(definition, schemas);
        Resource[] res = schemas.toArray(new Resource[0]);
        CommonsXsdSchemaCollection1 schemaCollection;
	        schemaCollection = new CommonsXsdSchemaCollection1(res);
		schemaCollection.setResourceLoader(new DefaultResourceLoader());
		// Initialized in a local variable, so the field is set only once initialization has
		// succeeded.
		schemaCollection.afterPropertiesSet();
		this.schemaCollection = schemaCollection;
	}

	/**
	 * wsdl resource描述的xml源
	 * @see org.springframework.ws.wsdl.wsdl11.Wsdl11Definition#getSource()
	 */
	public Source getSource() {
		// Each call builds a new reader over the stored resource, so the source is the file as
		// written, not the parsed or unified definition.
		try {
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			return new ResourceSource(xmlReader, wsdlResource);
		}
		catch (SAXException ex) {
			throw new WsdlDefinitionException("Could not create XMLReader", ex);
		}
		catch (IOException ex) {
			throw new WsdlDefinitionException("Could not create source from " + wsdlResource, ex);
		}
	}

	/**
	 * Set wsdl
	 * @param wsdlResource wsdl resource
	 */
	public void setWsdl(Resource wsdlResource) {
		this.wsdlResource = wsdlResource;
	}

	/**
	 * Set location
	 * @param location 服务器地址
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Get location
	 * @return location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * 用于获取被wsdl resource描述的xml源的Locator，表现重写了
	 * {@link javax.wsdl.xml.WSDLLocator#getBaseInputSource()} 和
	 * {@link javax.wsdl.xml.WSDLLocator#getImportInputSource(String,String)}方法，
	 * 使得定义的importURI或schemaLocation中的路径可以使用相对路径
	 * 例如“/xsd/t0001.xsd”可以省略wsdl resource的站点路径
	 */
	static class Locator implements WSDLLocator {
		WsdlWebServiceDefinition handle;
		Resource base;
		String baseURI;
		URI basePath;
		/**
		 * Holds the URI of the most recently resolved import and is returned by
		 * getLatestImportURI.
		 */
		String last;

		Locator(WsdlWebServiceDefinition base) {
			this.handle = base;
			this.base = base.wsdlResource;
			try {
				baseURI = this.base.getURI().toString();
				// Drops the last path segment. For jar:file:/x.jar!/w/a.wsdl the substring is
				// jar:file:/x.jar!/w, which is opaque and normalizes to file:/x.jar!/w. A URI with
				// no slash makes substring throw, and that is rethrown as IllegalArgumentException
				// with the cause kept.
				basePath = normalize(new URI(baseURI.substring(0, baseURI.lastIndexOf("/"))));
			} catch (Exception e) {
				IllegalArgumentException e1 = new IllegalArgumentException();
				e1.initCause(e);
				throw e1;
			}
		}

		public void close() {
		}

		public InputSource getBaseInputSource() {
			try {
				// The base document is read through getSource, that is, straight from the wsdl
				// resource.
				InputStream defStream = XMLUtils.toInputStream(handle.getSource());
				return new InputSource(defStream);
			}
			catch (TransformerException e) {
				IllegalArgumentException e1 = new IllegalArgumentException();
				e1.initCause(e);
				throw e1;
			}
		}

		public String getBaseURI() {
			return baseURI;
		}

		private URI normalize(URI uri) throws URISyntaxException {
			// Opaque URIs are reduced to their scheme-specific part.
			URI firstURI = uri;
			if (firstURI.isOpaque()) {
				firstURI = new URI(firstURI.getSchemeSpecificPart());
			}
			return firstURI;
		}

		public InputSource getImportInputSource(String path, String file) {
			try {
				// path is the importing document's URI and file is the import location or
				// schemaLocation. createRelative drops a leading slash, so with path
				// file:/app/wsdl/a.wsdl both xsd/t.xsd and /xsd/t.xsd resolve to
				// file:/app/wsdl/xsd/t.xsd.
				Resource target = new UrlResource(path).createRelative(file);
				URI targetURI = target.getURI();
				// Recorded so that WSDL4J, through getLatestImportURI, can use it as the base for
				// imports nested inside this document.
				last = targetURI.toString();
				return new InputSource(target.getInputStream());
			} catch (Exception e) {
				IllegalArgumentException e1 = new IllegalArgumentException();
				e1.initCause(e);
				throw e1;
			}
		}

		public String getLatestImportURI() {
			return last;
		}
	}

	/**
	 * Set unifyWSDL
	 * @param unifyWSDL Whether unify WSDL
	 */
	public void setUnifyWSDL(boolean unifyWSDL) {
		this.unifyWSDL = unifyWSDL;
	}

	/**
	 * Set wsdlUnifier
	 * @param wsdlUnifier wsdlUnifier
	 */
	public void setWsdlUnifier(WSDLUnifier wsdlUnifier) {
		// Only consulted when unifyWSDL is true, and it must be set before afterPropertiesSet to
		// have any effect.
		this.wsdlUnifier = wsdlUnifier;
	}
}
