package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This use to access the property of some bean.
 * 
 * Bean: which like JavaBean, Map for common use.
 * 
 * Property access in the following ways:
 * 1. xmlBean => String to QName
 *    qname(namespace, name) => propertyName  
 * 2. bean => get -> convert -> put
 *    propertyName => get("localName") -> convert -> put(valueName)
 */
interface PropertyMapper {
    
    /**
     * 获取参数名称。
     * 
     * 从父对象看，本对象所映射的值作为它的参数名称。
     */
    String getPropertyName();
    
    /**
     * 获取指定类型的映射工具。
     */
    TypeMapper getTypeMapper();
    
    /**
     * 为指定目标对象设置属性值。
     * 操作包括属性的读取、类型的转换和写入三步。
     * 
     * 注意:此操作可能会影响到value对象的值。
     *      (valueToType(value)时, 如果value就是需要的类型, 不会clone)
     */
    void setValue(Object destination, Object value);
    
    /**
     * 读取指定源对象为指定的属性值。
     * 操作包括属性的读取、类型的转换和写入三步。
     * 注意:返回的对象可能来自于源对象。
     */
    Object getValue(Object source);
    
    /**
     * 读取为指定目标对象设置属性值。
     * 操作包括属性的读取、类型的转换和写入三步。
     * 
     * 注意:此操作可能会影响到value对象的值。
     *      (valueToType(value)时, 如果value就是需要的类型, 不会clone)
     */
    void readValue(Object destination, XMLStreamReader reader) throws XMLStreamException;
    
    /**
     * 将指定的属性值写出到XMLStream。
     * 操作包括属性的读取、类型的转换和写入三步。
     */
    void writeValue(Object source, XMLStreamWriter writer) throws XMLStreamException;
}
