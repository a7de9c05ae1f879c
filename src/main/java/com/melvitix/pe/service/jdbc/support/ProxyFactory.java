/*
 * Creates java.lang.reflect.Proxy objects that each implement exactly one JDBC interface and send
 * every call to the given InvocationHandler. The interface classes are resolved once during class
 * initialization and held in one-element arrays, one per interface. The create methods pass the
 * matching array to Proxy.newProxyInstance. One shared instance is reached through instance(), and
 * the factory holds no per-call state.
 */
package com.melvitix.pe.service.jdbc.support;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class ProxyFactory {

    /**
     * One-element interface arrays, filled by the static blocks below and not reassigned
     * afterwards. Each is handed to Proxy.newProxyInstance as the list of interfaces its proxy
     * implements.
     */
    private static final Class[] callableStatementClasses;

    private static final Class[] connectionClasses;

    private static final Class[] driverClasses;

    /**
     * Because of textual order, this is built before the static blocks run. That works only while
     * the constructor reads none of the interface arrays.
     */
    private final static ProxyFactory instance = new ProxyFactory();

    private static final Class[] resultSetMetaDataClasses;

    private static final Class[] preparedStatementClasses;

    private static final Class[] resultSetClasses;

    private static final Class[] statementClasses;

    /**
     * Holds the resolved class. It is still null when the following block runs at class
     * initialization, so the Class.forName lookup takes place there.
     */
    static Class callableStatementClass;

    static {
        Class[] _tmp = new Class[1];
        Class tmp = callableStatementClass;

        if (tmp == null) {
            try {
                tmp = Class.forName("java.sql.CallableStatement");
            } catch (ClassNotFoundException exception) {
                // A missing class becomes an Error, which makes initialization of ProxyFactory
                // fail and leaves the class unusable.
                throw new NoClassDefFoundError(exception.getMessage());
            }
            callableStatementClass = tmp;
        }

        _tmp[0] = tmp;
        callableStatementClasses = _tmp;
    }

    static Class connectionClass;

    static {
        Class[] _tmp = new Class[1];
        Class tmp = connectionClass;

        if (tmp == null) {
            try {
                tmp = Class.forName("java.sql.Connection");
            } catch (ClassNotFoundException exception) {
                throw new NoClassDefFoundError(exception.getMessage());
            }
            connectionClass = tmp;
        }

        _tmp[0] = tmp;
        connectionClasses = _tmp;
    }

    static Class driverClass;

    static {
        Class[] _tmp = new Class[1];
        Class tmp = driverClass;

        if (tmp == null) {
            try {
                tmp = Class.forName("java.sql.Driver");
            } catch (ClassNotFoundException exception) {
                throw new NoClassDefFoundError(exception.getMessage());
            }
            driverClass = tmp;
        }

        _tmp[0] = tmp;
        driverClasses = _tmp;
    }

    static Class resultSetMetaDataClass;

    static {
        Class[] _tmp = new Class[1];
        Class tmp = resultSetMetaDataClass;

        if (tmp == null) {
            try {
                tmp = Class.forName("java.sql.ResultSetMetaData");
            } catch (ClassNotFoundException exception) {
                throw new NoClassDefFoundError(exception.getMessage());
            }
            resultSetMetaDataClass = tmp;
        }

        _tmp[0] = tmp;
        resultSetMetaDataClasses = _tmp;
    }

    static Class preparedStatementClass;

    static {
        Class[] _tmp = new Class[1];
        Class tmp = preparedStatementClass;

        if (tmp == null) {
            try {
                tmp = Class.forName("java.sql.PreparedStatement");
            } catch (ClassNotFoundException exception) {
                throw new NoClassDefFoundError(exception.getMessage());
            }
            preparedStatementClass = tmp;
        }

        _tmp[0] = tmp;
        preparedStatementClasses = _tmp;
    }

    static Class resultSetClass;

    static {
        Class[] _tmp = new Class[1];
        Class tmp = resultSetClass;

        if (tmp == null) {
            try {
                tmp = Class.forName("java.sql.ResultSet");
            } catch (ClassNotFoundException exception) {
                throw new NoClassDefFoundError(exception.getMessage());
            }
            resultSetClass = tmp;
        }

        _tmp[0] = tmp;
        resultSetClasses = _tmp;
    }

    static Class statementClass;

    static {
        Class[] _tmp = new Class[1];
        Class tmp = statementClass;

        if (tmp == null) {
            try {
                tmp = Class.forName("java.sql.Statement");
            } catch (ClassNotFoundException exception) {
                throw new NoClassDefFoundError(exception.getMessage());
            }
            statementClass = tmp;
        }

        _tmp[0] = tmp;
        statementClasses = _tmp;
    }

    /**
     * Returns the factory made during class initialization. The protected constructor allows
     * subclasses, but their instances are not returned here.
     */
    public static ProxyFactory instance() {
        return instance;
    }

    protected ProxyFactory() {
        super();
    }

    /**
     * The proxy is defined in the handler's class loader, so the java.sql interface must be
     * visible from that loader. Every call on the result, including equals, hashCode and toString,
     * goes to prx.invoke. A null handler fails in prx.getClass() before any proxy is made.
     */
    public CallableStatement createCallableStatement(InvocationHandler prx) {
        return (CallableStatement) Proxy.newProxyInstance(
                prx.getClass().getClassLoader(),
                callableStatementClasses,
                prx
        );
    }

    /**
     * Follows the same pattern as createCallableStatement. The cast succeeds because Connection is
     * the only interface the proxy implements.
     */
    public Connection createConnection(InvocationHandler prx) {
        return (Connection) Proxy.newProxyInstance(
                prx.getClass().getClassLoader(),
                connectionClasses,
                prx
        );
    }

    public Driver createDriver(InvocationHandler prx) {
        return (Driver) Proxy.newProxyInstance(
                prx.getClass().getClassLoader(),
                driverClasses,
                prx
        );
    }

    public PreparedStatement createPreparedStatement(InvocationHandler prx) {
        return (PreparedStatement) Proxy.newProxyInstance(
                prx.getClass().getClassLoader(),
                preparedStatementClasses,
                prx
        );
    }

    /**
     * The handler receives next, getString and every other ResultSet call through invoke. It must
     * return values of the declared return types, because the proxy casts or unboxes whatever
     * invoke returns.
     */
    public ResultSet createResultSet(InvocationHandler prx) {
        return (ResultSet) Proxy.newProxyInstance(
                prx.getClass().getClassLoader(),
                resultSetClasses,
                prx
        );
    }

    public ResultSetMetaData createResultSetMetaData(InvocationHandler prx) {
        return (ResultSetMetaData) Proxy.newProxyInstance(
                prx.getClass().getClassLoader(),
                resultSetMetaDataClasses,
                prx
        );
    }

    public Statement createStatement(InvocationHandler prx) {
        return (Statement) Proxy.newProxyInstance(
                prx.getClass().getClassLoader(),
                statementClasses,
                prx
        );
    }

}
