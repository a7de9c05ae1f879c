package com.melvitix.pe.channel.ws.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.ws.commons.schema.XmlSchema;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.xml.validation.XmlValidator;
import org.springframework.xml.validation.XmlValidatorFactory;
import org.springframework.xml.xsd.XsdSchema;

/**
 * An XsdSchema over one XmlSchema 1.4 object of a CommonsXsdSchemaCollection1.
 */
public class CommonsXsdSchema1 implements XsdSchema {

	private final XmlSchema schema;

	public CommonsXsdSchema1(XmlSchema schema) {
		this.schema = schema;
	}

	public XmlSchema getSchema() {
		return schema;
	}

	public String getTargetNamespace() {
		return schema.getTargetNamespace();
	}

	/**
	 * The schema written out again by XmlSchema, with its source URI as system id.
	 */
	public Source getSource() {
		StreamSource source = new StreamSource(new ByteArrayInputStream(toBytes()));
		source.setSystemId(schema.getSourceURI());
		return source;
	}

	public XmlValidator createValidator() throws IOException {
		return XmlValidatorFactory.createValidator(new ByteArrayResource(toBytes()),
				XmlValidatorFactory.SCHEMA_W3C_XML);
	}

	private byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		schema.write(out);
		return out.toByteArray();
	}

	public String toString() {
		return "CommonsXsdSchema1{" + getTargetNamespace() + "}";
	}
}
