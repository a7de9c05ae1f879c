package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractConverter;

public final class ClassConverter extends AbstractConverter {
    
    public ClassConverter() {
        setType(Class.class);
    }

    protected Object internalConvert(Object value) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        if (loader == null) {
            // Used only when the thread has no context loader: the loader that defined this
            // converter.
            loader = ClassConverter.class.getClassLoader();
        }

        // loadClass expects binary names, such as "java.util.Map$Entry" for a nested class.
        return loader.loadClass(value.toString());
    }
}
