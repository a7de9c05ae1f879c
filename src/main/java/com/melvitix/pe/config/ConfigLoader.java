/*
 * Loads more bean definitions into the running web application context's bean factory from a list
 * of resource location patterns. load takes the context supplied through ApplicationObjectSupport
 * and casts it to XmlWebApplicationContext, with its factory cast to DefaultListableBeanFactory.
 * It builds an XML reader that uses ApplicationConfigParser and a DtdResolver for pe-config.dtd,
 * expands each pattern into resources and registers each resource's definitions. The application
 * context must be set on this object before load is called.
 */
package com.melvitix.pe.config;

import java.io.IOException;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.ResourceEntityResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 应用配置文件读取类<br>
 */
public class ConfigLoader extends ApplicationObjectSupport {
    public void load(String[] configLocations) throws BeansException, IOException {
        // These casts throw ClassCastException if the context is not an XmlWebApplicationContext
        // or its factory is not a DefaultListableBeanFactory.
        XmlWebApplicationContext context = (XmlWebApplicationContext) getApplicationContext();
        DefaultListableBeanFactory beanBuilder = (DefaultListableBeanFactory) context.getBeanFactory();
        XmlBeanDefinitionReader xbdr = new XmlBeanDefinitionReader(beanBuilder);
        // configureReader replaces this resolver with the DtdResolver, so only the DtdResolver is
        // in effect while loading.
        xbdr.setEntityResolver(new ResourceEntityResolver(context));
        configureReader(xbdr);
        loadLocations(configLocations, xbdr);
    }

    private void configureReader(XmlBeanDefinitionReader xbdr) {
        xbdr.setParserClass(ApplicationConfigParser.class);
        // The DtdResolver gets no parent, so any entity other than pe-config.dtd resolves to null
        // and the parser falls back to its own handling of the system ID.
        xbdr.setEntityResolver(new DtdResolver("pe-config.dtd", "/com/melvitix/pe/config/"));
    }

    private void loadLocations(String[] configLocations, XmlBeanDefinitionReader xbdr)
            throws BeansException, IOException {
        // A null array loads nothing; locations, and the resources each pattern expands to, are
        // read in array order.
        if (configLocations != null) {
            ResourcePatternResolver resolver = getResourcePatternResolver();
            for (int l = 0; l < configLocations.length; l++) {
                Resource[] ress = resolver.getResources(configLocations[l]);
                for (int r = 0; r < ress.length; r++) {
                    xbdr.loadBeanDefinitions(ress[r]);
                }
            }
        }
    }

    /**
     * Return the resource pattern resolver to use.
     * <p>
     * PathMatchingResourcePatternResolver, which resolves according to Ant-style patterns.
     *
     * @see org.springframework.core.io.support.PathMatchingResourcePatternResolver
     */
    private ResourcePatternResolver getResourcePatternResolver() {
        return new PathMatchingResourcePatternResolver((XmlWebApplicationContext) getApplicationContext());
    }

}
