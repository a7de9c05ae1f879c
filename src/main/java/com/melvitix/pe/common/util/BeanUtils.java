package com.melvitix.pe.common.util;

import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Bean and map copying on top of {@link BeanMapUtils}.
 *
 * <p>map2Bean, toBean and bean2Map use the bean-map naming (keys are property names with the
 * first letter raised, see beanmap.NameUtils) and convert values to the property types;
 * map2BeanStrict takes the keys as the exact property names and fails on a key the bean has no
 * writable property for.
 */
public class BeanUtils
{
    private BeanUtils()
    {
    }

    public static Object map2Bean( Map map, Class clazz )
    {
        return BeanMapUtils.map2Bean( map, clazz );
    }

    public static Object toBean( Map map, Class clazz )
    {
        return BeanMapUtils.map2Bean( map, clazz );
    }

    public static Map bean2Map( Object bean )
    {
        return BeanMapUtils.bean2Map( bean );
    }

    public static Object map2BeanStrict( Map map, Class clazz )
    {
        if( map == null )
        {
            return null;
        }
        BeanWrapper bw = new BeanWrapperImpl( clazz );
        Iterator it = map.entrySet().iterator();
        while ( it.hasNext() )
        {
            Map.Entry e = ( Map.Entry ) it.next();
            bw.setPropertyValue( ( String ) e.getKey(), e.getValue() );
        }
        return bw.getWrappedInstance();
    }
}
