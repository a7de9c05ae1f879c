/*
 * Base of the typed fixed-length fields: an inner Field converts between value and bytes, and the
 * fixed-length parent pads, cuts or reads those bytes. format converts before framing, and parse
 * frames before converting. The length, encoding, option, defaultValue and name setters update
 * both this object and the inner field to keep them in step. setField must come first, as each
 * subclass here does in its constructor, or those setters fail on a null field.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;

import java.util.Map;

public abstract class FixedLengthObject extends FixedLengthField {

    private Field field;

    public Object format(Object value, Map param) throws TransformException {
        try {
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


    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public int getLength() {
        return super.getLength();
    }

    public void setLength(int length) {
        super.setLength(length);
        // The inner field gets the same length so that its real length, which sizes the frame,
        // matches.
        getField().setLength(length);
    }


    public String getEncoding() {
        return super.getEncoding();
    }

    public void setEncoding(String encoding) {
        super.setEncoding(encoding);
        getField().setEncoding(encoding);
    }


    public boolean isOption() {
        return super.isOption();
    }

    public void setOption(boolean option) {
        super.setOption(option);
        getField().setOption(option);
    }


    public String getDefaultValue() {
        return super.getDefaultValue();
    }

    public void setDefaultValue(String defaultValue) {
        super.setDefaultValue(defaultValue);
        getField().setDefaultValue(defaultValue);
    }

    public void setName(String name) {
        super.setName(name);
        getField().setName(name);
    }

    /**
     * 实际长度
     *
     */
    public int getRealLength() {
        // The frame size comes from the inner field rather than this object's own length;
        // FixedLengthField uses it to size the format buffer and the stream read in parse.
        return field.getRealLength();
    }
}
