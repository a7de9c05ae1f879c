/*
 * Resolves class names to Class objects, including primitive names and array notation, and maps
 * primitive types to their wrapper classes. A static block fills three lookup tables from one
 * primitive-to-wrapper table. getType tries primitive names first, then parses bracket suffixes,
 * and falls back to forName, which wraps loading failures in PeRuntimeException. newInstance
 * builds objects through a public no-argument constructor.
 */
package com.melvitix.pe.common.util;

import com.melvitix.pe.core.PeRuntimeException;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This is a general utility class for manipulation of classes.
 */
public final class ClassUtils
{
    /**
     * Maps eight primitive types, keyed by their Class such as int.class, to their boxed classes;
     * void has no entry.
     */
    private static Map<Class<?>, Class<?>> wrapper = new HashMap<Class<?>, Class<?>>();

    private static Map<Class<?>, Class<?>> reverseWrapper = new HashMap<Class<?>, Class<?>>();

    /**
     * Keyed by the primitive's Java name, so "int" maps to int.class; filled from wrapper's keys
     * in the static block below.
     */
    private static Map<String, Class<?>> primitiveClass = new HashMap<String, Class<?>>();

    static
    {
        wrapper.put( Byte.TYPE, Byte.class );
        wrapper.put( Character.TYPE, Character.class );
        wrapper.put( Short.TYPE, Short.class );
        wrapper.put( Integer.TYPE, Integer.class );
        wrapper.put( Long.TYPE, Long.class );
        wrapper.put( Float.TYPE, Float.class );
        wrapper.put( Double.TYPE, Double.class );
        wrapper.put( Boolean.TYPE, Boolean.class );

        // The reverse table and the name table are derived here, so all three tables list the same
        // eight primitives.
        for ( Iterator<Entry<Class<?>, Class<?>>> i = wrapper.entrySet().iterator(); i.hasNext(); )
        {
            Entry<Class<?>, Class<?>> entry = i.next();
            reverseWrapper.put( entry.getValue(), entry.getKey() );
            primitiveClass.put( entry.getKey().getName(), entry.getKey() );
        }
    }

    private ClassUtils()
    {

    }

    public static Class<?> getWrapperType( Class<?> clazz )
    {
        // Reference types are returned unchanged; void.class counts as primitive but has no entry,
        // so it yields null.
        if( !clazz.isPrimitive() )
        {
            return clazz;
        }

        return wrapper.get( clazz );
    }

    public static boolean isPrimitive( String className )
    {
        return primitiveClass.containsKey( className );
    }

    public static Class<?> getPrimitive( String className )
    {
        return primitiveClass.get( className );
    }

    public static Class<?> getType( String typeName, ClassLoader classLoader )
    {
        Class<?> type = getPrimitive( typeName );
        if( type == null )
        {
            // Array names are recognized by a '[' followed later by a ']'; the text before the
            // first '[' is the component type name.
            int pos1 = typeName.indexOf( '[' );
            int pos2 = typeName.indexOf( ']', pos1 + 1 );

            if( pos1 != -1 && pos2 != -1 )
            {
                String compTypeName = typeName.substring( 0, pos1 ).trim();
                Class<?> compType = getPrimitive( compTypeName );
                if( compType == null )
                {
                    compType = forName( compTypeName, classLoader );
                }
                int dims = 0;
                // Counts every '[' from the first one onward, so "int[][]" gives component int and
                // dims 2.
                for ( int i = pos1; i < typeName.length(); i++ )
                {
                    if( typeName.charAt( i ) == '[' )
                    {
                        dims++;
                    }
                }
                // A zero-length array with dims dimensions is created only to obtain its class;
                // for int and 2 this is int[0][0], whose class is int[][].
                type = Array.newInstance( compType, new int[dims] ).getClass();
            }
            else
            {
                // The bare name String is accepted as a shorthand; other names must be fully
                // qualified binary names for Class.forName to find them.
                if( "String".equals( typeName ) )
                {
                    type = String.class;
                }
                else
                {
                    type = forName( typeName, classLoader );
                }
            }
        }
        return type;
    }

    /**
     * 该方法其实是使用Class.forName动态加载classLoader的.
     */
    public static Class<?> forName( String className, ClassLoader classLoader )
    {
        try
        {
            // Both branches initialize the class; with a null loader the lookup uses the loader
            // that loaded ClassUtils.
            return ( ( classLoader == null ) ? Class.forName( className ) : Class.forName( className, true, classLoader ) );
        }
        catch ( ClassNotFoundException e )
        {
            throw new PeRuntimeException( e );
        }
    }

    /**
     * 创建指定Class的实例.
     */
    public static <T> T newInstance( Class<T> clazz )
    {
        try
        {
            // 使用无参的构造函数创建实例
            Constructor<T> c = clazz.getConstructor();
            // getConstructor finds only public constructors. A class with no public no-argument
            // constructor, an abstract class, or a constructor that throws all end in the catch
            // below as IllegalArgumentException carrying the original cause.
            return c.newInstance();
        }
        catch ( Exception e )
        {
            throw new IllegalArgumentException( e.getMessage(), e );
        }
    }
}
