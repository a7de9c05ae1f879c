/*
 * Converts between beans and maps through the shared BeanMap instance. Beans become property maps,
 * and maps fill new or existing beans. Bean-to-bean copying goes through an intermediate map. A
 * recursive variant also flattens nested bean properties into keys joined by underscores.
 */
package com.melvitix.pe.common.util;

import com.melvitix.pe.common.util.beanmap.BeanMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BeanMapUtils
{
    /**
     * Creates a new instance of BeanMapUtils
     */
    private BeanMapUtils()
    {

    }

    @SuppressWarnings("unchecked")
    static public Map bean2Map( Object bean )
    {
        return BeanMap.INSTANCE.toMap( bean );
    }

    static public <T> T map2Bean( Map map, Class<T> clazz )
    {
        // Differs from the overload below only in passing null instead of an existing target
        // object.
        return BeanMap.INSTANCE.fromMap( map, clazz, null );
    }

    static public <T> T map2Bean( Map map, T object )
    {
        // The class comes from the object's runtime type, so a subclass instance is filled as that
        // subclass; a null object throws NullPointerException here.
        Class<T> clazz = ( Class<T> ) object.getClass();
        return BeanMap.INSTANCE.fromMap( map, clazz, object );
    }

    static public <T> T bean2Bean( final Object srcBeanObject, Class<T> clazz )
    {
        // Copies through an intermediate map: the source becomes a property map, which is then
        // applied to clazz.
        return map2Bean( bean2Map( srcBeanObject ), clazz );
    }

    /**
     * 递归转换 ,如属性为复杂对象,则新属性名称为 原name_子属性key.
     */
    @SuppressWarnings("unchecked")
    static public Map bean2MapRecurse( Object beanObject )
    {
        Map map = BeanMap.INSTANCE.toMap( beanObject );
        Map result = new HashMap();
        Iterator it = map.entrySet().iterator();
        Map.Entry e;
        while ( it.hasNext() )
        {
            e = ( Map.Entry ) it.next();
            String key = ( String ) e.getKey();
            Object value = e.getValue();
            // Properties with null values are dropped, so their keys are absent from the result.
            if( value == null )
            {
                continue;
            }
            result.put( key, value );
            Class<?> clazz = value.getClass();
            // Values of java.* classes, enums, collections, maps and arrays are kept as leaves;
            // only other objects are treated as beans and descended into.
            if( clazz.getName().startsWith( "java" ) || Enum.class.isAssignableFrom( clazz )
                    || Collection.class.isAssignableFrom( clazz ) || Map.class.isAssignableFrom( clazz )
                    || clazz.isArray() )
            {
                continue;
            }
            // Nested keys are joined with an underscore at each level. For example, key addr
            // holding a bean with a city property yields both addr (the bean itself) and
            // addr_city, and one more level gives addr_geo_lat.
            Map subMap = bean2MapRecurse( value );
            Iterator it2 = subMap.entrySet().iterator();
            while ( it2.hasNext() )
            {
                Map.Entry e2 = ( Map.Entry ) it2.next();
                result.put( key + "_" + e2.getKey(), e2.getValue() );
            }
        }
        return result;
    }
}
