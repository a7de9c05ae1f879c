package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import java.util.Map;

import javax.wsdl.Message;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * 消息工具类。
 * 
 * 负责处理消息对象与参数之间的转换, 以及参数的读写操作。
 */
public interface MessageMapper {
    
    /**
     * 获取消息对象。
     */
    Message getMessage();
    
    /**
     * 获取Binding的参数类型的映射信息，仅包裹类型有效。
     */
    TypeMapper getTypeMapper();
    
    /**
     * 是否为包裹类型。
     */
    boolean isWrapped();
    
    /**
     * 获取消息部件名与类型映射。
     */
    Map<String, TypeMapper> getTypeMappers();
    
    /**
     * 值转换为参数：Object => Object[]。
     */
    Object[] valueToParams(Object value);
    
    /**
     * 参数转换为值：Object[] => Object。
     */
    Object paramsToValue(Object[] params);
    
    /**
     * 读取参数。
     */
    Object[] readParams(XMLStreamReader reader) throws XMLStreamException;
    
    /**
     * 写出参数。
     */
    void writeParams(Object[] params, XMLStreamWriter writer) throws XMLStreamException;
}
