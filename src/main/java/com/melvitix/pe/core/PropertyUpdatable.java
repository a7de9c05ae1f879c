/*
 * Declares setters for one or several named properties, plus a map of updatable ones.
 */
package com.melvitix.pe.core;

import java.util.Map;

public interface PropertyUpdatable
{
    void updateProperty(String name, Object value);
    void updateProperties(String[] names, Object[] values);
    Map<String,String> getUpdatableProperties();
}
