/*
 * Builds an ExtendSdoMarshaller bean definition from a marshaller element by copying selected
 * attributes onto bean properties of the same name.
 */
package com.melvitix.pe.channel.ws.extend.internal.parser;

import com.melvitix.pe.channel.ws.extend.databinding.sdo.ExtendSdoMarshaller;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.w3c.dom.Element;

public class SdoMarshallerBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

    protected void doParse(Element element, BeanDefinitionBuilder builder) {
        // serviceManager is wired as a reference to another bean by name, and the other attributes
        // are passed as string values. Any absent or blank attribute is skipped, so the bean keeps
        // its own default.
        Utils.setPropertyValue(element, "serverSide", builder);
        Utils.setPropertyRef(element, "serviceManager", builder);
        Utils.setPropertyValue(element, "validation", builder);
        Utils.setPropertyValue(element, "validationOnMarshalling", builder);
        Utils.setPropertyValue(element, "requestSuffix", builder);
        Utils.setPropertyValue(element, "responseSuffix", builder);
    }

    protected String getBeanClassName(Element element) {
        return ExtendSdoMarshaller.class.getName();
    }
}
