/*
 * Exposes configured Transformer objects by id from an XmlElementFactory, set up as a Spring bean.
 * The cache and validation setters pass straight through to the current element factory, while
 * path and mapping are only stored. After Spring has injected the properties, afterPropertiesSet
 * hands the factory the application context, the stored path prefix and the stored tag mapping.
 * Because two setters write to whichever factory instance is current, a later setElementFactory
 * call replaces the instance that already holds those two settings.
 */
package com.melvitix.pe.transformx;

import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerFactoryInterface;
import com.melvitix.pe.transformx.xml.XmlElementFactory;
import com.melvitix.pe.util.config.Element;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class TransformerFactory implements TransformerFactoryInterface,ApplicationContextAware,InitializingBean
{
    private String path;
    private XmlElementFactory elementFactory = new XmlElementFactory();
    private String mapping;
    private ApplicationContext applicationContext;
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = applicationContext;
    }

    public Transformer getTransformer(String id)
    {
        // The element registered under the id is cast, so an element that does not implement
        // Transformer throws ClassCastException here.
        return (Transformer)elementFactory.getElement(id);
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setCacheEnable(boolean cacheEnable)
    {
        elementFactory.setCacheEnable(cacheEnable);
    }

    public void setXmlValidationMode(int xmlValidationMode)
    {
        elementFactory.setXmlValidationMode(xmlValidationMode);
    }

    public void setMapping(String mapping)
    {
        this.mapping = mapping;
    }

    /**
     * 手工加入解析器
     *
     * @param id
     * @param transformer
     */
    protected void addTransformer(String id, Transformer transformer)
    {
        // The transformer must also implement Element, or this cast throws ClassCastException.
        elementFactory.addElement(id,(Element)transformer);
    }


    public void setElementFactory(XmlElementFactory elementFactory)
    {
        this.elementFactory = elementFactory;
    }

    public XmlElementFactory getElementFactory()
    {
        return elementFactory;
    }

    public void afterPropertiesSet() throws Exception
    {
        // Runs once Spring has called every setter, so the context set here is never null inside a
        // container, and a null path or mapping leaves the factory's own settings untouched.
        elementFactory.setApplicationContext(applicationContext);
        if (path != null)
            elementFactory.setPathPrefix(path);

        if (mapping != null)
            elementFactory.setTagMapping(mapping);
    }
}
