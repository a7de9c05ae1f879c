/*
 * Spring factory bean that looks up a DataSource through JNDI once its properties are set and
 * hands out that same instance. afterPropertiesSet builds the naming environment from the factory
 * class and optional provider URL, does the lookup, then closes the naming context; getObject
 * returns null before that.
 */
package com.melvitix.pe.common.jdbc.connect;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class DataSourceFactoryBean implements FactoryBean, InitializingBean {
    private String jndiName;

    private String initialContextFactory;

    private String providerURL;

    private DataSource ds;

    protected Log logger = LogFactory.getLog(getClass());

    public Object getObject() throws Exception {
        return ds;
    }

    public Class getObjectType() {
        // Before the lookup the object type is null; a failed lookup fails afterPropertiesSet.
        return ds != null ? ds.getClass() : null;
    }

    public boolean isSingleton() {
        return true;
    }

    public void afterPropertiesSet() throws Exception {
        try {
            Properties parms = new Properties();
            // Properties.put rejects null, so initialContextFactory must be set before
            // afterPropertiesSet runs.
            parms.put("java.naming.factory.initial", getInitialContextFactory());

            if (getProviderURL() != null) {
                parms.put("java.naming.provider.url", getProviderURL());
            }

            Context ctx = new InitialContext(parms);
            try {
                // The cast throws ClassCastException if the name is bound to something that is not
                // a DataSource.
                ds = (DataSource) ctx.lookup(getJndiName());
            } finally {
                // Closing in finally releases the naming context even when the lookup or the cast
                // fails.
                ctx.close();
            }
        } catch (Exception e) {
            // Logging then rethrowing means a failed lookup still makes Spring abort creating this
            // bean.
            logger.error("Naming service exception ", e);
            throw e;
        }
    }

    public String getInitialContextFactory() {
        return initialContextFactory;
    }

    public String getJndiName() {
        return jndiName;
    }

    public String getProviderURL() {
        return providerURL;
    }

    public void setInitialContextFactory(String contextFactory) {
        this.initialContextFactory = contextFactory;
    }

    public void setJndiName(String name) {
        this.jndiName = name;
    }

    public void setProviderURL(String url) {
        this.providerURL = url;
    }
}
