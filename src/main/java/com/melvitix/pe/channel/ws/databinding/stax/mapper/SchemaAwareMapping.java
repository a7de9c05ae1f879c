/*
 * Abstract base for Mapping implementations that need schema lookups; it holds the
 * XmlSchemaCollection that subclasses query, set through a package-private setter.
 */
package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import org.apache.ws.commons.schema.XmlSchemaCollection;

/**
 * 支持获取XmlSchema信息的映射定义实现类。
 */
public abstract class SchemaAwareMapping implements Mapping {
    
    /* XmlSchema数据库 */
    protected XmlSchemaCollection schemaCollection;
    
    /**
     * 设置XmlSchema数据库。
     */
    void setXmlSchemaCollection(XmlSchemaCollection schemaCollection) {
        this.schemaCollection = schemaCollection;
    }

}
