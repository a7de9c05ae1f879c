/*
 * Converts between a caller's value and the positional parameter array of one WSDL message, and
 * reads or writes those parameters through StAX. The constructor fixes the mode: wrapped mode
 * sends everything through a single ComplexTypeMapper, while unwrapped mode looks up a TypeMapper
 * per part name and walks message.getOrderedParts(null) by index, so array slot i always belongs
 * to the i-th declared part. In unwrapped mode the value side is a Map keyed by part name. Before
 * any mapper touches the stream, readParams and writeParams install the namespace context built
 * from the constructor's map.
 */
package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import com.melvitix.pe.channel.ws.support.NamespaceContextXMLStreamReader;
import com.melvitix.pe.channel.ws.support.NamespaceMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * 消息工具类。
 * 
 * 负责处理消息对象与参数之间的转换, 以及参数的读写操作。
 */
public class MessageMapperImpl implements MessageMapper {
    
    /* 消息定义 */
    private Message message;
    
    /* 是否为包裹类型 */
    private boolean wrapped;
    
    /* 类型映射表, 根据消息部件名存取 */
    private Map<String, TypeMapper> mappers;
    
    /* 包裹类型的映射定义 */
    private ComplexTypeMapper typeMapper;
    
    /* 命名空间映射表 */
    private Map<String, String> namespaceMap;
    
    /* 命名空间上下文 */
    private NamespaceContext namespaceContext;
    
    /**
     * 参数构造。
     */
    protected MessageMapperImpl(Map<String, TypeMapper> mappers, 
            Message message, Map<String, String> namespaceContext) {
        // Unwrapped mode: wrapped stays false and typeMapper stays null, so getTypeMapper returns
        // null for mappers built this way.
        this.message = message;
        this.mappers = mappers;
        this.namespaceMap = namespaceContext;
        // The context is built once here and shared by every readParams and writeParams call.
        this.namespaceContext = new NamespaceMap(namespaceMap);
    }
    
    /**
     * 参数构造。
     */
    protected MessageMapperImpl(TypeMapper mapper, Message message, Map<String, String> namespaceContext) {
        this.message = message;
        // Wrapped mode leaves mappers null, so getTypeMappers returns null here and the unwrapped
        // branches are never reached.
        this.wrapped = true;
        this.namespaceMap = namespaceContext;
        this.namespaceContext = new NamespaceMap(namespaceMap);
        if (mapper instanceof ComplexTypeMapper) {
            this.typeMapper = (ComplexTypeMapper)mapper;
        } else {
            throw new IllegalArgumentException("wrapped message's only one part require complext type.");
        }
    }
    /*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.MessageMapper#getMessage()
     */
    public Message getMessage() {
        return message;
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.MessageMapper#getTypeMapper()
     */
    public TypeMapper getTypeMapper() {
        return typeMapper;
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.MessageMapper#isWrapped()
     */
    public boolean isWrapped() {
        return wrapped;
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.MessageMapper#getTypeMappers()
     */
    public Map<String, TypeMapper> getTypeMappers() {
        return mappers;
    }

	/*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.MessageMapper#valueToParams(java.lang.Object)
     */
    @SuppressWarnings("rawtypes")
    public Object[] valueToParams(Object value) {
        // A null value gives null in both modes, not an empty array.
        if (value == null) return null;
        
        if (wrapped) {
            // The whole value goes through the complex mapper and becomes the only element of the
            // array.
            return new Object[]{typeMapper.valueToType(value)};
        }
        
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("These params can't be unwrapped.");
        }
        
        Map values = (Map)value;
        // An empty map also gives null rather than an array of nulls.
        if (values.isEmpty()) return null;
        
        List<?> orderedParts = message.getOrderedParts(null);
        
        // The array is sized by the number of part mappers, and getOrderedParts must list at least
        // that many parts for get(i) to succeed.
        Object[] params = new Object[mappers.size()];
        for (int i=0; i<params.length; i++) {
            Part part = (Part)orderedParts.get(i);
            TypeMapper typeMapper = mappers.get(part.getName());
            
            // A part that is missing from the map, or mapped to null, leaves its slot null.
            // Example: with parts (a, b) and map {b: "1"}, the result is [null, converted "1"].
            Object val = values.get(part.getName());
            if (val != null) {
                params[i] = typeMapper.valueToType(val);
            }
        }
        
        return params;
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.MessageMapper#paramsToValue(java.lang.Object[])
     */
    public Object paramsToValue(Object[] params) {
        // Null or zero-length input gives null in both modes.
        if (params == null || params.length == 0) return null;
        
        if (wrapped) {
            // Only params[0] is used; any further elements are ignored.
            return typeMapper.typeToValue(params[0]);
        }
        
        List<?> orderedParts = message.getOrderedParts(null);
        // Fewer params than parts is accepted, and the trailing parts are simply absent from the
        // result map. More params than parts throws.
        if (params.length>orderedParts.size()) {
            throw new IllegalArgumentException("Too much params.");
        }
        
        Map<String, Object> values = new HashMap<String, Object>(orderedParts.size());
        for (int i=0; i<params.length; i++) {
            Part part = (Part)orderedParts.get(i);
            TypeMapper typeMapper = mappers.get(part.getName());
            
            Object val = params[i];
            // Null parameters are left out of the map instead of being stored as null values.
            if (val != null) {
                values.put(part.getName(), typeMapper.typeToValue(val));
            }
        }
        
        return values;
    }

	/*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.MessageMapper#readParams(javax.xml.stream.XMLStreamReader)
     */
    public Object[] readParams(XMLStreamReader reader) throws XMLStreamException {
    	reader = new NamespaceContextXMLStreamReader(reader, namespaceContext);
    	
        if (wrapped) {
            return new Object[]{typeMapper.read(reader)};
        }
        
        List<?> orderedParts = message.getOrderedParts(null);

        Object[] params = new Object[mappers.size()];
        // Every part is read from the same reader in declared order, so each mapper continues from
        // wherever the previous one left the cursor.
        for (int i=0; i<params.length; i++) {
            Part part = (Part)orderedParts.get(i);
            TypeMapper typeMapper = mappers.get(part.getName());

            Object val = typeMapper.read(reader);
            if (val !=  null) {
                params[i] = val;
            }
        }
        return params;
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.MessageMapper#writeParams(java.lang.Object[], javax.xml.stream.XMLStreamWriter)
     */
    public void writeParams(Object[] params, XMLStreamWriter writer) throws XMLStreamException {
        // For null or empty input nothing is written, and the writer's namespace context is left
        // unchanged.
        if (params == null || params.length == 0)
            return;
        // Set before any mapper writes, so the mappers' namespace URIs resolve against the
        // configured prefixes.
        writer.setNamespaceContext(namespaceContext);
        
        if (wrapped) {
            typeMapper.write(params[0], writer);
        } else {
            List<?> orderedParts = message.getOrderedParts(null);
            if (params.length>orderedParts.size()) {
                throw new IllegalArgumentException("Too much params.");
            }
            for (int i=0; i<params.length; i++) {
                Part part = (Part)orderedParts.get(i);
                TypeMapper typeMapper = mappers.get(part.getName());
                Object val = params[i];
                // A null parameter writes nothing at all for its part.
                if (val !=  null) {
                    typeMapper.write(val, writer);
                }
            }
        }
    }
}
