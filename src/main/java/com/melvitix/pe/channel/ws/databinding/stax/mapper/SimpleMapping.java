/*
 * Decides which Java class each schema type maps to and which property name each schema element or
 * attribute gets. setTypes fills a QName-to-Class table and its inverse. getTypeForSchema reads
 * the table with fallbacks, and getSchemaForType goes the other way, resolving the QName through
 * the inherited schema collection, which must be set before that call. getAlias first checks
 * configured aliases by path. For a complex element whose class is a Map and which has no alias,
 * it returns null instead of a name.
 */
package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaAnnotated;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * 简单映射定义。
 * 
 *  1.通过types配置Schema类型与Java类型的对应关系;
 *  2.通过aliases配置属性别名, path=>name;
 *  3.未配置别名的复杂类型元素映射为Map时, 其内容直接合并到父对象中。
 */
public class SimpleMapping extends SchemaAwareMapping {
    
    /** 允许的Schema=>Class转换(没有配置时, 复杂类型处理为HashMap, 其余处理为String)*/
    private Map<QName, Class<?>> qnameClasses = new HashMap<QName, Class<?>>();
    
    /** 允许的Class=>Schema转换(qnameClasses一一映射) */
    private Map<Class<?>, QName> classQNames = new HashMap<Class<?>, QName>();
    
    /** 属性别名映射, path=>name(对于attribute需要加@) **/
    private Map<String, String> aliases = new HashMap<String, String>();
    
    /**
     * Types maps.
     * @param qnameClasses 关联Schema类型和Java类型表
     */
    public void setTypes(Map<QName, Class<?>> qnameClasses) {
        // Entries from repeated calls accumulate, and a QName that is given again replaces its
        // earlier class.
        this.qnameClasses.putAll(qnameClasses);
        for(Map.Entry<QName, Class<?>> e : qnameClasses.entrySet()) {
            // When several QNames share one class, the last one iterated wins, so getSchemaForType
            // can return only one of them. Reverse entries for replaced QNames are not removed.
            classQNames.put(e.getValue(), e.getKey());
        }
    }
    
    /**
     * 属性别名映射, path=>name(对于attribute需要加@前缀, 默认无别名映射)。
     */
    public void setAliases(Map<String, String> aliases) {
        this.aliases.putAll(aliases);
    }

	/*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.Mapping#getAlias(com.melvitix.pe.channel.ws.databinding.stax.mapper.ContextPath, java.lang.String, org.apache.ws.commons.schema.XmlSchemaAnnotated)
     */
    public String getAlias(ContextPath path, String name, XmlSchemaAnnotated container) {
        // Attribute names get an "@" prefix before the path key is built, so alias keys for
        // attributes must carry it too. When no alias matches, though, step 3 returns the bare
        // name without "@".
        String alias = container instanceof XmlSchemaAttribute ? "@"+name : name;
        String full = path.getPath(alias);
        
    	//1.找到别名设置, 使用别名
        if (aliases.containsKey(full)) return aliases.get(full);
        
    	//2.没有配置, 复杂类型直接转为Map处理
        if (container instanceof XmlSchemaElement) {
            XmlSchemaType schema = ((XmlSchemaElement)container).getSchemaType();
            if (schema instanceof XmlSchemaComplexType) {
                Class<?> type = getTypeForSchema(schema);
                // Any configured Map class matches here, and so does the HashMap default. Example:
                // a complex type with no entry in types resolves to HashMap, so the element gets a
                // null alias.
                if (Map.class.isAssignableFrom(type)) return null;
            }
        }
        
    	//3.直接使用原名
    	return name;
    }

	/*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.Mapping#getTypeForSchema(org.apache.ws.commons.schema.XmlSchemaType)
     */
    public Class<?> getTypeForSchema(XmlSchemaType xmlSchemaType) {
        QName qname = xmlSchemaType.getQName();
        Class<?> clazz = qnameClasses.get(qname);
        if (clazz != null) return clazz;
        
        if (xmlSchemaType instanceof XmlSchemaComplexType) {
        	return HashMap.class;
        }
        
        return String.class;
    }

	/*
     * (non-Javadoc)
     * @see com.melvitix.pe.channel.ws.databinding.stax.mapper.Mapping#getSchemaForType(java.lang.Class)
     */
    public XmlSchemaType getSchemaForType(Class<?> clazz) {
        QName qname = classQNames.get(clazz);
        if (qname == null) {
            throw new IllegalArgumentException("Unsupported class " + clazz.getName());
        }
        // schemaCollection must already be set. A class whose QName has no type in the collection
        // throws instead of returning null.
        XmlSchemaType type = schemaCollection.getTypeByQName(qname);
        if (type == null) {
            throw new IllegalArgumentException("Unsupported type " + qname);
        }
        return type;
    }
}
