package com.melvitix.pe.common.util.beanmap.valuetransformer;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 集合值转换.
 *
 * @param <T> 类型
 */
public class CollectionValueTransformer<T extends Collection<?>> extends AbstractValueTransformer<T> {

    private Class<T> type;

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public T convert(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj.getClass() == type) {
            return (T) obj;
        }
        Class<?> ct = type;
        // Collection, List and Set interfaces become ArrayList, HashSet or TreeSet; other
        // interfaces or abstract classes are rejected.
        if (ct == Collection.class || ct == List.class || ct == AbstractCollection.class || ct == AbstractList.class) {
            ct = ArrayList.class;
        } else if (ct == Set.class || ct == AbstractSet.class) {
            ct = HashSet.class;
        } else if (ct == SortedSet.class) {
            ct = TreeSet.class;
        } else if (ct.isInterface() || Modifier.isAbstract(ct.getModifiers())) {
            throw new IllegalArgumentException(ct.getName() + " is interface or abstract");
        }
        Collection c;
        try {
            c = (Collection) ct.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        // Elements are copied as they are: a collection or an array element by element, any other
        // value as the only element.
        if (obj instanceof Collection) {
            c.addAll((Collection) obj);
        } else if (obj.getClass().isArray()) {
            int len = Array.getLength(obj);
            for (int i = 0; i < len; i++) {
                c.add(Array.get(obj, i));
            }
        } else {
            c.add(obj);
        }
        return (T) c;
    }

    @Override
    public Class<T> getType() {
        return this.type;
    }

    public void setType(Class<T> type) {
        if (!Collection.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type.getName() + " not is a subclass of " + Collection.class.getName());
        }
        this.type = type;
    }
}
