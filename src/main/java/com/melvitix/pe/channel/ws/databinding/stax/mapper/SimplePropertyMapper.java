/*
 * Reads and writes one property of a Map-based bean, handing conversion and XML streaming to its
 * TypeMapper. A non-null property name addresses a single key. A null name makes the whole map the
 * property: on input the converted result, which must itself be a Map, is merged into the
 * destination with putAll, and on output the entire source map is passed to the type mapper. Every
 * method rejects a destination or source that is not a Map before doing anything else.
 */
package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This use to access the property of some bean.
 * 
 * Bean: only Map is supported here.
 * 
 * Property access in the following ways:
 * 1. xmlBean => String to QName
 *    qname(namespace, name) => propertyName  
 * 2. bean => get -> convert -> put
 *    propertyName => get("localName") -> convert -> put(valueName)
 */
class SimplePropertyMapper implements PropertyMapper {
    
    private TypeMapper xmlBeanMapper;
    private String propertyName;
    
    public SimplePropertyMapper(TypeMapper xmlBeanMapper, String propertyName) {
        this.xmlBeanMapper = xmlBeanMapper;
        this.propertyName = propertyName;
    }

    /*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.PropertyMapper#getPropertyName()
     */
    public String getPropertyName() {
        return propertyName;
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.PropertyMapper#getTypeMapper()
     */
    public TypeMapper getTypeMapper() {
        return xmlBeanMapper;
    }

    /*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.PropertyMapper#setValue(java.lang.Object, java.lang.Object)
     */
    public void setValue(Object destination, Object value) {
        // The Map check runs before the null check, so a non-Map destination fails even when value
        // is null.
        if (!(destination instanceof Map)) throw new IllegalArgumentException("require Map only");
        // A null value leaves the destination untouched, so no key is added for it.
        if (value == null) return;
        
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>)destination;
        // SimpleTypeMapper.valueToType returns its argument unchanged when it already has the
        // target class, so the stored object can be the caller's own instance.
        Object ret = xmlBeanMapper.valueToType(value);
        if (propertyName != null) {
            map.put(propertyName, ret);
        } else {
            if (!(ret instanceof Map)) throw new IllegalArgumentException("require map for propertyName is null");
            // putAll overwrites keys that already exist. Example: destination {a:1} merged with
            // {a:2, b:3} becomes {a:2, b:3}.
            map.putAll((Map<? extends String, ?>)ret);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.PropertyMapper#getValue(java.lang.Object)
     */
    public Object getValue(Object source) {
        if (!(source instanceof Map)) throw new IllegalArgumentException("require Map only");
        
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>)source;
        // With a null name the whole source map is converted, not one entry.
        Object value = (propertyName == null) ? map : map.get(propertyName);
        if (value == null) return null;
        
        return xmlBeanMapper.typeToValue(value);
    }

    /*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.PropertyMapper#readValue(java.lang.Object, javax.xml.stream.XMLStreamReader)
     */
    public void readValue(Object destination, XMLStreamReader reader)
            throws XMLStreamException {
        if (!(destination instanceof Map)) throw new IllegalArgumentException("require Map only");
        
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>)destination;
        Object ret = xmlBeanMapper.read(reader);
        // A null from read, such as SimpleTypeMapper finding a different element, adds nothing to
        // the map.
        if (ret == null) return;
        
        if (propertyName != null) {
            map.put(propertyName, ret);
        } else {
            if (!(ret instanceof Map)) throw new IllegalArgumentException("require map for propertyName is null");
            map.putAll((Map<? extends String, ?>)ret);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.PropertyMapper#writeValue(java.lang.Object, javax.xml.stream.XMLStreamWriter)
     */
    public void writeValue(Object source, XMLStreamWriter writer)
            throws XMLStreamException {
        if (!(source instanceof Map)) throw new IllegalArgumentException("require Map only");

        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>)source;
        // The key is chosen the same way as in getValue, but the raw value goes to write
        // unconverted; SimpleTypeMapper.write calls typeToValue itself.
        Object value = (propertyName == null) ? map : map.get(propertyName);
        if (value == null) return;
        
        xmlBeanMapper.write(value, writer);
    }
}
