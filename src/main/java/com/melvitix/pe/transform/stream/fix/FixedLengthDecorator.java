/*
 * Wraps a child Field in fixed-length framing. format converts with the child first and then pads
 * or cuts the bytes to this field's length. parse reads the fixed bytes first and then lets the
 * child convert them. The child comes from addChild and must be present before any call, since
 * getName reads it too.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;

import java.util.Map;

public class FixedLengthDecorator extends FixedLengthField {

    Field field;

    public Object format(Object value, Map param) throws TransformException {
        try {
            // The child must hand back a byte[] or null, which are the only types the fixed-length
            // format accepts.
            value = field.format(value, param);
            return super.format(value, param);
        } catch (Exception exception) {
            throw new TransformException(getClass().getName() + ".format error: " + getName(), exception);
        }
    }

    public Object parse(Object value, Map param) throws TransformException {
        try {
            value = super.parse(value, param);
            return field.parse(value, param);
        } catch (Exception exception) {
            throw new TransformException(getClass().getName() + ".parse error: " + getName(), exception);
        }
    }

    public void addChild(Object child) {
        field = (Field) child;
    }

    public Object[] getChildren() {
        return new Object[]{field};
    }

    public String getName() {
        return field.getName();
    }
}
