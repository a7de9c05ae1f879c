package com.melvitix.pe.channel.ws.support;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.resolver.URIResolver;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.UrlResource;
import org.springframework.util.Assert;
import org.springframework.xml.sax.SaxUtils;
import org.springframework.xml.validation.XmlValidator;
import org.springframework.xml.validation.XmlValidatorFactory;
import org.springframework.xml.xsd.XsdSchema;
import org.springframework.xml.xsd.XsdSchemaCollection;
import org.xml.sax.InputSource;

/**
 * Reads XSD resources into one XmlSchema 1.4 collection. Each resource is read with its URL as
 * base, so imports and includes with a relative schemaLocation resolve against it; a resource is
 * read again by the validator, so it must be re-readable.
 */
public class CommonsXsdSchemaCollection1 implements XsdSchemaCollection, InitializingBean,
		ResourceLoaderAware {

	private final Resource[] xsdResources;

	private ResourceLoader resourceLoader = new DefaultResourceLoader();

	private XmlSchemaCollection schemaCollection;

	private final List<XsdSchema> xsdSchemas = new ArrayList<XsdSchema>();

	public CommonsXsdSchemaCollection1(Resource[] xsdResources) {
		this.xsdResources = xsdResources;
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	public void afterPropertiesSet() throws IOException {
		Assert.notNull(xsdResources, "'xsds' must not be null");
		schemaCollection = new XmlSchemaCollection();
		schemaCollection.setSchemaResolver(new ResourceUriResolver());
		xsdSchemas.clear();
		for (int i = 0; i < xsdResources.length; i++) {
			Resource resource = xsdResources[i];
			Assert.isTrue(resource.exists(), "xsd '" + resource + "' does not exist");
			String systemId = SaxUtils.getSystemId(resource);
			if (systemId != null)
				schemaCollection.setBaseUri(systemId);
			InputSource source = new InputSource(resource.getInputStream());
			source.setSystemId(systemId);
			XmlSchema schema = schemaCollection.read(source, null);
			xsdSchemas.add(new CommonsXsdSchema1(schema));
		}
	}

	/**
	 * The schemas read from the resources, in their order.
	 */
	public XsdSchema[] getXsdSchemas() {
		return xsdSchemas.toArray(new XsdSchema[xsdSchemas.size()]);
	}

	/**
	 * One validator over all resources, so that they may refer to each other.
	 */
	public XmlValidator createValidator() throws IOException {
		return XmlValidatorFactory.createValidator(xsdResources,
				XmlValidatorFactory.SCHEMA_W3C_XML);
	}

	public XmlSchemaCollection getSchemasCollection() {
		return schemaCollection;
	}

	/**
	 * Resolves a schemaLocation against the importing schema's URL, else through the resource
	 * loader (e.g. "classpath:").
	 */
	private class ResourceUriResolver implements URIResolver {
		public InputSource resolveEntity(String namespace, String schemaLocation, String baseUri) {
			try {
				Resource resource = null;
				if (baseUri != null)
					resource = new UrlResource(baseUri).createRelative(schemaLocation);
				if (resource == null || !resource.exists())
					resource = resourceLoader.getResource(schemaLocation);
				InputSource source = new InputSource(resource.getInputStream());
				source.setSystemId(SaxUtils.getSystemId(resource));
				return source;
			} catch (IOException e) {
				throw new IllegalArgumentException("cannot read schema " + schemaLocation
						+ " from " + baseUri, e);
			}
		}
	}
}
