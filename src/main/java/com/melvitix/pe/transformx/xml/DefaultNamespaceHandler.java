/*
 * Picks an extra parser for each XML namespace. On the first call it lazily builds a map from
 * namespace URI to handler instance by merging every META-INF/pe.transformer.handlers file on the
 * classpath, with each key a URI and each value a class name. Parsing an element then goes to the
 * handler registered for that element's namespace URI, or returns null if none is registered.
 */
package com.melvitix.pe.transformx.xml;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.util.config.Element;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.ClassUtils;

public class DefaultNamespaceHandler implements NamespaceHandler {

    private Map<String, NamespaceHandler> namespaceHandlers = null;

    public Element parse(org.w3c.dom.Element ele, String defaultEncoding) {
        NamespaceHandler handler = getNamespaceHandler(ele.getNamespaceURI());
        return handler == null ? null : handler.parse(ele, defaultEncoding);
    }


    private NamespaceHandler getNamespaceHandler(String uri) {
        synchronized (this) {
            if (namespaceHandlers == null) {
                namespaceHandlers = new HashMap<String, NamespaceHandler>();
                try {
                    // loadAllProperties merges each file of this name found by the class loader,
                    // so two jars can register different namespaces.
                    Properties props = PropertiesLoaderUtils.loadAllProperties("META-INF/pe.transformer.handlers", getClass().getClassLoader());
                    Enumeration<?> en = props.propertyNames();
                    while (en.hasMoreElements()) {
                        String key = (String) en.nextElement();
                        String clazz = props.getProperty(key);
                        // Each handler class is loaded through the thread context class loader and
                        // built with its no-arg constructor. Any load or instantiation failure
                        // becomes a PeRuntimeException.
                        NamespaceHandler handler = (NamespaceHandler) ClassUtils.forName(clazz, Thread.currentThread().getContextClassLoader()).newInstance();
                        namespaceHandlers.put(key, handler);
                    }
                } catch (IOException e) {
                    throw new PeRuntimeException(e.getMessage(), e);
                } catch (InstantiationException e) {
                    throw new PeRuntimeException(e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    throw new PeRuntimeException(e.getMessage(), e);
                } catch (ClassNotFoundException e) {
                    throw new PeRuntimeException(e.getMessage(), e);
                } catch (LinkageError e) {
                    throw new PeRuntimeException(e.getMessage(), e);
                }
            }
        }
        return namespaceHandlers.get(uri);
    }

}
