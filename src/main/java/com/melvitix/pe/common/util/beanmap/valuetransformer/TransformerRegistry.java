/*
 * Finds the ValueTransformer for a target class. Enum, Collection, Map and array classes are
 * checked first in that order, so register cannot override them. Enum transformers are cached per
 * class, while the other three get a new instance on every call. For all remaining classes a
 * transformer added through register wins over the built-in one, and an unknown class gives null.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 转换器注册表.
 */
public class TransformerRegistry {
    /**
     * Built-in transformers, written only in the static block below and only read afterwards.
     */
    private static Map<Class<?>, ValueTransformer<?>> registry = new HashMap<Class<?>, ValueTransformer<?>>();
    /**
     * Cache of enum transformers keyed by enum class, filled lazily by getValueTransformer.
     */
    private static ConcurrentHashMap<Class<? extends Enum<?>>, ValueTransformer<?>> enumRegistry = new ConcurrentHashMap<Class<? extends Enum<?>>, ValueTransformer<?>>();
    /**
     * Transformers added through register, looked up before the built-in map for the same class.
     */
    private static ConcurrentHashMap<Class<?>, ValueTransformer<?>> customRegistry = new ConcurrentHashMap<Class<?>, ValueTransformer<?>>();
    static {
        registry.put(Character.class, new CharValueTransformer());
        registry.put(Boolean.class, new BooleanValueTransformer());
        registry.put(Byte.class, new ByteValueTransformer());
        registry.put(Short.class, new ShortValueTransformer());
        registry.put(Integer.class, new IntValueTransformer());
        registry.put(Long.class, new LongValueTransformer());
        registry.put(Float.class, new FloatValueTransformer());
        registry.put(Double.class, new DoubleValueTransformer());
        // Primitive classes get their own entries, because a lookup for int.class does not find
        // the Integer.class entry.
        registry.put(char.class, new CharValueTransformer());
        registry.put(boolean.class, new BooleanValueTransformer());
        registry.put(byte.class, new ByteValueTransformer());
        registry.put(short.class, new ShortValueTransformer());
        registry.put(int.class, new IntValueTransformer());
        registry.put(long.class, new LongValueTransformer());
        registry.put(float.class, new FloatValueTransformer());
        registry.put(double.class, new DoubleValueTransformer());
        registry.put(BigDecimal.class, new BigDecimalValueTransformer());
        registry.put(BigInteger.class, new BigIntegerValueTransformer());
        registry.put(String.class, new StringValueTransformer());
        registry.put(Date.class, new DateValueTransformer());
        registry.put(java.sql.Date.class, new SqlDateValueTransformer());
        registry.put(Time.class, new TimeValueTransformer());
        registry.put(Timestamp.class, new TimestampValueTransformer());
    }

    private TransformerRegistry() {
    }
    /**
     * 获取自定义值转换器.
     *
     * @param clazz 返回值类型
     * @return 值转换器
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ValueTransformer<?> getValueTransformer(Class<?> clazz) {
        /*
         * 枚举
         */
        if (Enum.class.isAssignableFrom(clazz)) {
            // Two threads can both miss the cache and build a transformer; putIfAbsent keeps the
            // first one stored and the other thread returns it, so all callers for an enum class
            // share one instance.
            EnumValueTransformer t = (EnumValueTransformer) enumRegistry.get(clazz);
            if (t == null) {
                t = new EnumValueTransformer();
                t.setType(clazz);
                ValueTransformer<?> old = enumRegistry.putIfAbsent((Class<? extends Enum<?>>) clazz, t);
                if (old != null) {
                    t = (EnumValueTransformer) old;
                }
            }
            return t;
        }
        // Collection is tested before Map, so a class implementing both gets a collection
        // transformer.
        if (Collection.class.isAssignableFrom(clazz)) {
            CollectionValueTransformer<Collection<?>> t = new CollectionValueTransformer<Collection<?>>();
            t.setType((Class<Collection<?>>) clazz);
            return t;
        }
        if (Map.class.isAssignableFrom(clazz)) {
            MapValueTransformer<Map<?, ?>> t = new MapValueTransformer<Map<?, ?>>();
            t.setType((Class<Map<?, ?>>) clazz);
            return t;
        }
        if (clazz.isArray()) {
            ArrayValueTransformer<Object> t = new ArrayValueTransformer<Object>();
            t.setType((Class<Object>) clazz);
            return t;
        }
        ValueTransformer<?> t = customRegistry.get(clazz);
        return t == null ? registry.get(clazz) : t;
    }
    /**
     * 注册值转换器.
     *
     * @param clazz 对应类型
     * @param transformer 转换器
     */
    public static void register(Class<?> clazz, ValueTransformer<?> transformer) {
        // A later registration for the same class replaces the earlier one; a null class or
        // transformer throws NullPointerException from ConcurrentHashMap.
        customRegistry.put(clazz, transformer);
    }
}
