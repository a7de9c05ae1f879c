/*
 * Wraps a ResultSet in a dynamic proxy whose handler sends every call to the real result set and
 * trims surrounding whitespace from String values returned by getObject or getString. The static
 * wrap method builds the handler and asks the shared ProxyFactory for the proxy.
 */
package com.melvitix.pe.service.jdbc.support;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;

public class StringTrimmedResultSet implements InvocationHandler {

    private static final ProxyFactory proxyFactory = ProxyFactory.instance();
    
    private final ResultSet resultSet;

    public static ResultSet wrap(ResultSet resultSet) {
        return proxyFactory.createResultSet(new StringTrimmedResultSet(resultSet));
    }
    
    public StringTrimmedResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }
    
    public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable {
        Object result = null;
        
        try {
            result = method.invoke(resultSet, args);
        } catch (InvocationTargetException e) {
            // Rethrows the cause so callers see what the wrapped result set threw, not the
            // reflection wrapper.
            throw e.getTargetException();
        }
        
        if (method.getName().equals("getObject") || method.getName().equals("getString")) {
            // Only String results are trimmed; a number or null from getObject passes through
            // unchanged.
            if (result instanceof String) {
                result = ((String)result).trim();
            }
        }

        return result;
    }

}
