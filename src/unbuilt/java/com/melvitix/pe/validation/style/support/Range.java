/*
 * Checks that a Comparable value falls between inclusive bounds. The configured min and max are
 * defaults, and a "range" parameter such as "1,100" overrides them. Its strings are turned into
 * the value's type by a converter looked up in converters by the value's class. Without such a
 * converter the raw strings become the bounds.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;
import com.melvitix.pe.validation.convert.Converter;

import java.util.Map;

import org.springframework.util.StringUtils;

public class Range extends AbstractValidator {
    private Comparable min;
    private Comparable max;
    /**
     * Maps a value's Class to the Converter used to parse range bounds for values of that class.
     */
    private Map converters;

    public Object validate(String fieldName, Object value, Map params, String message, Context context)
            throws ValidationException {

        // The value must be non-null and Comparable, since it is cast here and later dereferenced.
        Comparable cmpObj = (Comparable) value;
        Comparable minTemp = min;
        Comparable maxTemp = max;

        if (params != null) {
            String rangeParam = (String) params.get("range");

            Converter converter = null;
            if (converters != null) {
                // The lookup uses the runtime class of value, so an Integer value needs an
                // Integer.class entry.
                converter = (Converter) converters.get(value.getClass());
            }

            if (rangeParam != null) {
                String[] temp = StringUtils.commaDelimitedListToStringArray(rangeParam);

                if (temp.length == 1) {
                    if (temp[0].trim().length() > 0) {
                        if (converter == null) {
                            // Without a converter the bound stays a String, which suits comparing
                            // string values.
                            minTemp = temp[0];
                            maxTemp = minTemp;
                        } else {
                            minTemp = (Comparable) converter.convert(temp[0]);
                            maxTemp = minTemp;
                        }
                    }
                } else if (temp.length > 1) {
                    // An empty side keeps the configured default, so ",50" replaces only max;
                    // entries past the second are ignored.
                    if (temp[0].trim().length() > 0) {
                        if (converter == null) {
                            minTemp = temp[0];
                        } else {
                            minTemp = (Comparable) converter.convert(temp[0]);
                        }
                    }
                    if (temp[1].trim().length() > 0) {
                        if (converter == null) {
                            maxTemp = temp[1];
                        } else {
                            maxTemp = (Comparable) converter.convert(temp[1]);
                        }
                    }
                }
            }

        }

        // Bounds are inclusive, and a null bound is not checked; e.g. range "1,10" with Integer
        // conversion passes 10 and rejects 11.
        if ((minTemp != null && cmpObj.compareTo(minTemp) < 0) || (maxTemp != null && cmpObj.compareTo(maxTemp) > 0)) {
            throw error(message, new Object[] { fieldName, minTemp, maxTemp });
        }
        return value;
    }

    public Comparable getMax() {
        return max;
    }

    public Comparable getMin() {
        return min;
    }

    public void setMax(Comparable max) {
        this.max = max;
    }

    public void setMin(Comparable min) {
        this.min = min;
    }

    public Map getConverters() {
        return converters;
    }

    public void setConverters(Map converters) {
        this.converters = converters;
    }
}
