/*
 * Builds a Spring bean definition from one custom XML element and registers it. The element's
 * attributes become bean properties, and its child elements add further properties and a list of
 * method-to-transaction-code pairs. Each instance produces beans of the single class given to its
 * constructor.
 */
package com.melvitix.pe.adapter.spring;

import com.melvitix.pe.adapter.SimpleEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdapterBeanDefinitionParser implements BeanDefinitionParser {

    private Class<?> clazz;

    /**
     * Static, so generated ids are numbered across all parser instances and never repeat within
     * the class loader.
     */
    private static final AtomicLong index = new AtomicLong(0);

    public AdapterBeanDefinitionParser(Class<?> clazz) {
        this.clazz = clazz;
    }

    @Override
    public BeanDefinition parse(Element element, ParserContext context) {
        RootBeanDefinition root = new RootBeanDefinition();
        root.setBeanClass(clazz);
        root.setLazyInit(false);
        String id = element.getAttribute("id");
        if (!StringUtils.hasText(id)) {
            // An element without an id gets a generated one such as
            // "com.melvitix.pe.adapter.ServiceTransport##1".
            id = clazz.getName()+"##"+index.incrementAndGet();
        }
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node node = attrs.item(i);
            String name = node.getNodeName();
            String value = node.getNodeValue();
            if ("id".equals(name)) {
                continue;
            }

            // These two attributes name other beans and are resolved as references; every other
            // attribute is passed as a plain string value.
            if ("coreController".equals(name) || "rpcHandler".equals(name)) {
                RuntimeBeanReference ref = new RuntimeBeanReference(value);
                root.getPropertyValues().addPropertyValue(name, ref);
            } else {
                root.getPropertyValues().addPropertyValue(name, value);
            }
        }
        NodeList childNodes = element.getChildNodes();
        List<Map.Entry<String,String>>entries = new ArrayList<Map.Entry<String,String>>();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            // Skips text, whitespace and comment nodes between child elements.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element ele = (Element) node;
            if ("mapping".equals(ele.getLocalName()) ) {             
                // A missing method or trsCode attribute yields an empty string, because DOM
                // getAttribute returns "" when the attribute is absent.
                entries.add(new SimpleEntry<String, String>(ele.getAttribute("method"),  ele.getAttribute("trsCode")));
            } else if ("property".equals(ele.getLocalName())) {
                String propName = ele.getAttribute("name");
                // A value wins over a ref; a property element with neither adds nothing.
                if (ele.hasAttribute("value")) {
                    root.getPropertyValues().addPropertyValue(propName, ele.getAttribute("value"));
                } else if (ele.hasAttribute("ref")) {
                    root.getPropertyValues().addPropertyValue(propName,
                            new RuntimeBeanReference(ele.getAttribute("ref")));
                }
            }
            
        }
        // The entries property is set only when at least one mapping exists, so beans without
        // mappings keep their own default.
        if(!entries.isEmpty()){
            root.getPropertyValues().addPropertyValue("entries", entries);
        }
        context.getRegistry().registerBeanDefinition(id, root);
        return root;
    }


}
