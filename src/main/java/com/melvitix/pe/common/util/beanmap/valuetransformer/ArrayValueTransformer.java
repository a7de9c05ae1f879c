/*
 * Turns a value into an array of the configured type, converting each element to the component
 * type with TransformUtils.convert. Arrays and collections are copied into a new array of the same
 * length. Any other single value is wrapped in a one-element array. setType must be called before
 * convert.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

import com.melvitix.pe.common.util.beanmap.TransformUtils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * 数组值转换.
 *
 * @param <T> 值类型
 */
public class ArrayValueTransformer<T> extends AbstractValueTransformer<T> {

    private Class<T> type;
    @SuppressWarnings("unchecked")
    @Override
    public T convert(Object obj) {
        if (obj == null) {
            return null;
        }
        // Only an exact class match is returned unchanged, so a String[] given for type Object[]
        // is still copied into a new Object[].
        if (obj.getClass() == type) {
            return (T) obj;
        }
        Class<?> ct = type.getComponentType();
        if (obj.getClass().isArray()) {
            int len = Array.getLength(obj);
            Object newObj = Array.newInstance(ct, len);
            for (int i = 0; i < len; i++) {
                Array.set(newObj, i, TransformUtils.convert(Array.get(obj, i), ct));
            }
            return (T) newObj;
        } else if (obj instanceof Collection) {
            Collection<?> c = (Collection<?>) obj;
            int len = c.size();
            Object newObj = Array.newInstance(ct, len);
            int i = 0;
            // Elements keep iteration order, so a List keeps its order.
            for (Iterator<?> it = c.iterator(); it.hasNext();) {
                Array.set(newObj, i, TransformUtils.convert(it.next(), ct));
                i++;
            }
            return (T) newObj;
        } else {
            // A scalar such as 5 becomes an array of length 1 holding 5 converted to the component
            // type.
            Object newObj = Array.newInstance(ct, 1);
            Array.set(newObj, 0, TransformUtils.convert(obj, ct));
            return (T) newObj;
        }

    }

    @Override
    public Class<T> getType() {
        return this.type;
    }

    /**
     * Rejects non-array classes at once, so convert can rely on a component type.
     */
    public void setType(Class<T> type) {
        this.type = type;
        checkType();
    }
    private void checkType() {
        if (!this.type.isArray()) {
            throw new IllegalArgumentException("Type " + this.type.getName() + " not an Array type");
        }
    }
}
