/*
 * Defines a fixed-length field whose value is converted by one enum transformer. The element
 * factory, bean class name and mapping are all passed on to that transformer, and toString renders
 * whichever attributes are set as a fixEnum element.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.stream.field.EnumTransformer;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

public class FixedLengthEnum extends FixedLengthObject implements ElementFactoryAware {
    private EnumTransformer transformer = new EnumTransformer();

    public FixedLengthEnum() {
        // Registers the transformer as the field at construction, so the later setter calls
        // configure the same instance passed to setField.
        setField(transformer);
    }

    public void setElementFactory(ElementFactory ef) {
        transformer.setElementFactory(ef);
    }

    public String getBeanClassName() {
        return transformer.getBeanClassName();
    }

    public void setBeanClassName(String beanClassName) {
        transformer.setBeanClassName(beanClassName);
    }

    public void setMapping(String mapping) {
        transformer.setMapping(mapping);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("<fixEnum");
        if (getName() != null)
            sb.append(" name=\"").append(getName()).append("\"");
        // A length of zero counts as unset and is left out, while a length of 8 writes length="8".
        if (getLength() != 0)
            sb.append(" length=\"").append(getLength()).append("\"");
        if (getDefaultValue() != null)
            sb.append(" defaultValue=\"").append(getDefaultValue()).append("\"");
        if (getBeanClassName() != null)
            sb.append(" beanClassName=\"").append(getBeanClassName()).append("\"");
        sb.append("/>");
        return sb.toString();
    }

    public String[] getAttributes() {
        // Lists the attribute names in the same order that toString writes them.
        return (new String[]{"name", "length", "defaultValue", "beanClassName"});
    }

}
