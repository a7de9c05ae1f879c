/*
 * Builds a map of the configured Map type from another map. The type is created through its
 * no-argument constructor and filled with the source entries. Map and AbstractMap become HashMap,
 * other interfaces or abstract classes are refused, and a non-map input gives null.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

/**
 * 映射表值转换.
 *
 * @param <T> 类型
 */
public class MapValueTransformer<T extends Map<?, ?>> extends AbstractValueTransformer<T> {

    private Class<T> type;
    @Override
    public T convert(Object obj) {
        if (obj == null) {
            return null;
        }
        // On an exact class match the same instance comes back, so a HashMap given for type
        // HashMap is not copied.
        if (obj.getClass() == type) {
            return (T) obj;
        }
        Class<?> ct = type;
        Map<?, ?> newMap;
        if (ct == Map.class || ct == AbstractMap.class) {
            ct = HashMap.class;
        } else if (ct.isInterface() || Modifier.isAbstract(ct.getModifiers())) {
            throw new IllegalArgumentException(ct.getName() + " is interface or abstract");
        }
        try {
            newMap = (Map<?, ?>) ct.newInstance();
            if (Map.class.isAssignableFrom(obj.getClass())) {
                // Keys and values are copied as they are, without conversion.
                newMap.putAll((Map) obj);
            } else {
                return null;
            }
        } catch (Exception e) {
            // A failing constructor, such as a class with no accessible no-argument constructor,
            // surfaces as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        return (T) newMap;
    }

    @Override
    public Class<T> getType() {
        return this.type;
    }

    @SuppressWarnings("unchecked")
    public void setType(Class<T> type) {
        // Refuses non-Map classes before storing, so convert may treat type as a Map class.
        if (!Map.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type.getName() + " not is a subclass of " + Map.class.getName());
        }
        this.type = type;
    }
}
