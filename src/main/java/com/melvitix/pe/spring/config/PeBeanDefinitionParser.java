package com.melvitix.pe.spring.config;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.parsing.BeanComponentDefinition;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns one tag of the namespace into a bean.
 * <p>
 * The bean class is the tag's <code>class</code> attribute, else the <code>default-class</code>
 * of its tag definition; <code>id</code> names the bean. Every other attribute sets the property
 * of the same name: a defined attribute of type <code>ref</code> is a bean reference,
 * <code>ref-list</code> a list of references and <code>list</code> a list of strings, both
 * separated by commas; an undefined attribute ending in <code>-ref</code> is a reference to the
 * property without that suffix; anything else is a plain value.
 * <p>
 * A child element must be one of the tag's <code>element</code> definitions and sets the property
 * of its name: type <code>list</code> gives a list of its child elements, type <code>map</code> a
 * map of its child elements keyed by their attribute named by <code>key</code> (default "key"),
 * each valued by its <code>value</code> or <code>ref</code> attribute or its own child element;
 * type <code>value</code> gives its text; any other type gives its one child element (a Spring
 * <code>bean</code>, <code>ref</code>, <code>list</code>, <code>map</code>, ... or a tag of this
 * namespace), or its text when it has none.
 */
public class PeBeanDefinitionParser implements BeanDefinitionParser {

    public BeanDefinition parse(Element element, ParserContext parserContext) {
        String tag = parserContext.getDelegate().getLocalName(element);
        TagDefinition def = TagDefinitionRegisterFactory.getTagDefinitionRegister()
                .getTagDefinition(tag);
        String className = element.getAttribute("class");
        if (!StringUtils.hasText(className) && def != null) {
            className = def.getDefaultImpl();
        }
        if (!StringUtils.hasText(className)) {
            parserContext.getReaderContext().error("<" + tag + "> needs a class attribute", element);
            return null;
        }
        RootBeanDefinition bd = new RootBeanDefinition();
        bd.setBeanClassName(className);
        bd.setSource(parserContext.extractSource(element));
        MutablePropertyValues pvs = bd.getPropertyValues();

        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            String name = parserContext.getDelegate().getLocalName(attr);
            // xmlns and other qualified attributes (xsi:...) are no properties.
            if (attr.getNamespaceURI() != null || name.startsWith("xmlns") || "id".equals(name)
                    || "class".equals(name)) {
                continue;
            }
            String type = null;
            TagDefinition.Attribute ad = def == null ? null : def.getAttribute(name);
            if (ad != null) {
                type = ad.getType();
            } else if (name.endsWith("-ref")) {
                name = name.substring(0, name.length() - 4);
                type = "ref";
            }
            pvs.addPropertyValue(name, attributeValue(type, attr.getValue()));
        }

        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (!(nl.item(i) instanceof Element)) {
                continue;
            }
            Element child = (Element) nl.item(i);
            String name = parserContext.getDelegate().getLocalName(child);
            TagDefinition sub = def == null ? null : def.getElement(name);
            if (sub == null) {
                parserContext.getReaderContext().error(
                        "<" + name + "> is not defined for <" + tag + ">", child);
                continue;
            }
            pvs.addPropertyValue(name, elementValue(sub, child, parserContext, bd));
        }

        // A tag nested in a property is an inner bean of that property.
        if (parserContext.isNested()) {
            return bd;
        }
        String id = element.getAttribute("id");
        if (!StringUtils.hasText(id)) {
            id = BeanDefinitionReaderUtils.generateBeanName(bd, parserContext.getRegistry());
        }
        parserContext.registerBeanComponent(new BeanComponentDefinition(bd, id));
        return bd;
    }

    private Object attributeValue(String type, String value) {
        if ("ref".equals(type)) {
            return new RuntimeBeanReference(value);
        }
        if ("ref-list".equals(type) || "list".equals(type)) {
            ManagedList list = new ManagedList();
            String[] items = StringUtils.tokenizeToStringArray(value, ",", true, true);
            for (int i = 0; i < items.length; i++) {
                list.add("ref-list".equals(type) ? (Object) new RuntimeBeanReference(items[i]) : items[i]);
            }
            return list;
        }
        return value;
    }

    private Object elementValue(TagDefinition sub, Element ele, ParserContext pc, BeanDefinition bd) {
        String type = sub.getType();
        if ("value".equals(type)) {
            return ele.getTextContent().trim();
        }
        if ("list".equals(type)) {
            ManagedList list = new ManagedList();
            NodeList nl = ele.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                if (nl.item(i) instanceof Element) {
                    list.add(pc.getDelegate().parsePropertySubElement((Element) nl.item(i), bd));
                }
            }
            return list;
        }
        if ("map".equals(type)) {
            String keyAttr = StringUtils.hasText(sub.getKey()) ? sub.getKey() : "key";
            ManagedMap map = new ManagedMap();
            NodeList nl = ele.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                if (nl.item(i) instanceof Element) {
                    Element entry = (Element) nl.item(i);
                    Object value;
                    if (entry.hasAttribute("value")) {
                        value = entry.getAttribute("value");
                    } else if (entry.hasAttribute("ref")) {
                        value = new RuntimeBeanReference(entry.getAttribute("ref"));
                    } else {
                        value = subElementValue(entry, pc, bd);
                    }
                    map.put(entry.getAttribute(keyAttr), value);
                }
            }
            return map;
        }
        return subElementValue(ele, pc, bd);
    }

    private Object subElementValue(Element ele, ParserContext pc, BeanDefinition bd) {
        NodeList nl = ele.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                return pc.getDelegate().parsePropertySubElement((Element) node, bd);
            }
        }
        return ele.getTextContent().trim();
    }
}
