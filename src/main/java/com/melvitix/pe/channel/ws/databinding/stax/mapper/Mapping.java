package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import org.apache.ws.commons.schema.XmlSchemaAnnotated;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * A Mapping is the way of mapping a Java class to an XSD or vice versa.
 * 
 */
public interface Mapping {

    /**
     * @param type
     * @return The XMLSchema equivalent to a Java type.
     */
    XmlSchemaType getSchemaForType(Class<?> type);

    /**
     * @param xmlType
     * @return the Java type based on the qualified XMLSchemaType.
     */
    Class<?> getTypeForSchema(XmlSchemaType xmlType);

    /**
     * Returns the property name used for the element or attribute at the given path. Each property
     * mapper stores it alongside the schema name.
     */
    String getAlias(ContextPath path, String localName, XmlSchemaAnnotated xmlAnno);
}
