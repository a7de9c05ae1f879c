/*
 * Template for converters: convert handles null input and values already of the target type
 * itself, then delegates to the subclass's internalConvert, turning any failure into
 * ConversionException unless a default is set.
 */
package com.melvitix.pe.validation.convert;

public abstract class AbstractConverter implements Converter {

    private Object defaultValue;

    private boolean useDefault;

    private Class type;

    public Object convert(Object value) {
        if (value == null)
            if (useDefault)
                return defaultValue;
            else
                throw new ConversionException("No value specified");
        // With no type set this shortcut is skipped and every non-null value goes to
        // internalConvert.
        if (type != null && type.isInstance(value))
            return value;
        try {
            return internalConvert(value);
        } catch (Exception e) {
            if (useDefault)
                return defaultValue;
            else
                throw new ConversionException("pe.core.fail_to_convert", e);
        }
    }

    protected abstract Object internalConvert(Object obj) throws Exception;

    /**
     * Setting a default also enables it, so null input and conversion failures both return it;
     * only subclasses can turn it off again through setUseDefault.
     */
    public void setDefaultValue(Object value) {
        defaultValue = value;
        setUseDefault(true);
    }

    public void setType(Class type) {
        this.type = type;
    }

    protected void setUseDefault(boolean value) {
        useDefault = value;
    }

    public Class getType() {
        return type;
    }
}
