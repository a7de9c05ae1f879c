/*
 * Keeps one static registry that maps both Class objects and short type names to shared converter
 * instances, filled by the static initializer when the class loads. convert looks up a converter
 * by either kind of key and delegates to it, and newConverter hands out the stored instance.
 * register can add or replace entries at any time, and one instance then serves every key it was
 * stored under.
 */
package com.melvitix.pe.validation.convert;

import com.melvitix.pe.validation.convert.impl.BigDecimalConverter;
import com.melvitix.pe.validation.convert.impl.BigIntegerConverter;
import com.melvitix.pe.validation.convert.impl.BooleanArrayConverter;
import com.melvitix.pe.validation.convert.impl.BooleanConverter;
import com.melvitix.pe.validation.convert.impl.ByteArrayConverter;
import com.melvitix.pe.validation.convert.impl.ByteConverter;
import com.melvitix.pe.validation.convert.impl.CharacterArrayConverter;
import com.melvitix.pe.validation.convert.impl.CharacterConverter;
import com.melvitix.pe.validation.convert.impl.ClassConverter;
import com.melvitix.pe.validation.convert.impl.DoubleArrayConverter;
import com.melvitix.pe.validation.convert.impl.DoubleConverter;
import com.melvitix.pe.validation.convert.impl.FloatArrayConverter;
import com.melvitix.pe.validation.convert.impl.FloatConverter;
import com.melvitix.pe.validation.convert.impl.IntegerArrayConverter;
import com.melvitix.pe.validation.convert.impl.IntegerConverter;
import com.melvitix.pe.validation.convert.impl.LongArrayConverter;
import com.melvitix.pe.validation.convert.impl.LongConverter;
import com.melvitix.pe.validation.convert.impl.ShortArrayConverter;
import com.melvitix.pe.validation.convert.impl.ShortConverter;
import com.melvitix.pe.validation.convert.impl.SqlDateConverter;
import com.melvitix.pe.validation.convert.impl.SqlTimeConverter;
import com.melvitix.pe.validation.convert.impl.SqlTimestampConverter;
import com.melvitix.pe.validation.convert.impl.StringArrayConverter;
import com.melvitix.pe.validation.convert.impl.StringConverter;

import java.util.HashMap;
import java.util.Map;

public abstract class Converters {

    /**
     * Keys mix Class objects and case-sensitive String names, so "Boolean" does not find the
     * "boolean" entry.
     */
    private static Map converters = new HashMap();

    static {
        // "integer" and "decimal" name the BigInteger and BigDecimal converters, which are
        // separate from "int" and Integer. Each converter here gets its pattern before
        // registration, so every lookup receives the configured instance.
        BigIntegerConverter biConverter = new BigIntegerConverter();
        biConverter.setFormat("#,###");
        register(java.math.BigInteger.class, "integer", biConverter);

        BigDecimalConverter bdConverter = new BigDecimalConverter();
        bdConverter.setFormat("#,###.##");
        register(java.math.BigDecimal.class, "decimal", bdConverter);

        SqlDateConverter sdConverter = new SqlDateConverter();
        sdConverter.setFormat("yyyy-MM-dd");
        register(java.sql.Date.class, "date", sdConverter);

        SqlTimeConverter stConverter = new SqlTimeConverter();
        stConverter.setFormat("HH:mm:ss");
        register(java.sql.Time.class, "time", stConverter);

        SqlTimestampConverter sdtConverter = new SqlTimestampConverter();
        sdtConverter.setFormat("yyyy-MM-dd HH:mm:ss");
        register(java.sql.Timestamp.class, "timestamp", sdtConverter);
        
        register(Class.class, "class", new ClassConverter());
        register(boolean[].class, "boolean[]", new BooleanArrayConverter());
        // boolean.class, Boolean.class and "boolean" all reach one BooleanConverter instance.
        registerPrimitive(boolean.class, Boolean.class, "boolean", new BooleanConverter());
        register(byte[].class, "byte[]", new ByteArrayConverter());
        registerPrimitive(byte.class, Byte.class, "byte", new ByteConverter());
        register(char[].class, "char[]", new CharacterArrayConverter());
        registerPrimitive(char.class, Character.class, "char", new CharacterConverter());
        register(double[].class, "double[]", new DoubleArrayConverter());
        registerPrimitive(double.class, Double.class, "double", new DoubleConverter());
        register(float[].class, "float[]", new FloatArrayConverter());
        registerPrimitive(float.class, Float.class, "float", new FloatConverter());
        register(int[].class, "int[]", new IntegerArrayConverter());
        registerPrimitive(int.class, Integer.class, "int", new IntegerConverter());
        register(long[].class, "long[]", new LongArrayConverter());
        registerPrimitive(long.class, Long.class, "long", new LongConverter());
        register(short[].class, "short[]", new ShortArrayConverter());
        registerPrimitive(short.class, Short.class, "short", new ShortConverter());
        register(String[].class, "string[]", new StringArrayConverter());
        register(String.class, "string", new StringConverter());
    }

    /**
     * put replaces any earlier converter under either key, so register(String.class, "text", c)
     * replaces the String.class entry but leaves "string" on the old converter.
     */
    public static void register(Class clazz, String name, Converter converter) {
        converters.put(clazz, converter);
        converters.put(name, converter);
    }

    /**
     * Adds a third key so that lookups by int.class and by Integer.class both succeed.
     */
    private static void registerPrimitive(Class primitive, Class clazz, String name, Converter converter) {
        converters.put(clazz, converter);
        converters.put(primitive, converter);
        converters.put(name, converter);
    }

    public static Object convert(Object type, Object value) throws ConversionException {
        // type is used as the key as given, so convert(int.class, "42") and convert("int", "42")
        // reach the same IntegerConverter.
        Converter converter = (Converter) converters.get(type);

        if (converter == null) {
            // An unknown key ends here without reaching any converter, and the message carries the
            // key's string form.
            throw new ConverterNotFoundException("converter not defined for " + type);
        }

        // Nothing is caught here, so whatever converter.convert throws reaches the caller
        // unchanged.
        return converter.convert(value);
    }

    /**
     * Returns the shared registered instance, not a new one, or null for an unknown name, so
     * changing it affects later convert calls through all its keys.
     */
    public static Converter newConverter(String type) {
        return (Converter) converters.get(type);
    }

    /**
     * Runs a fixed series of sample conversions by name. Each result overwrites o and nothing is
     * printed, so an exception is the only visible outcome.
     */
    public static void main(String[] arg) throws ConversionException {
        Object o = null;

        o = Converters.convert("decimal", "123.3");
        o = Converters.convert("integer", "123456");
        o = Converters.convert("boolean", "true");
        o = Converters.convert("byte", "1111");
        o = Converters.convert("char", "a");
        o = Converters.convert("class", "java.lang.String");
        o = Converters.convert("double", "324.234");
        o = Converters.convert("float", "2342.23");
        o = Converters.convert("int", "32432");
        o = Converters.convert("long", "12345");
        o = Converters.convert("short", "344");
        o = Converters.convert("date", "2001-01-01");
        o = Converters.convert("time", "12:10:20");
        o = Converters.convert("datetime", "2001-01-01 12:10:13.345");
        o = Converters.convert("string", "radf");
        o = Converters.convert("string[]", "dsfa,dfds,adfds,43rw");
    }
    
}
