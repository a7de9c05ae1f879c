/*
 * Holds the definition of a list-valued field, which GreedyValidationCommand applies to each
 * element map of the list. The fields map gives the per-element field definitions, and the
 * condition decides which elements are kept. The counter and skipSignature values are only stored
 * and returned here.
 */
package com.melvitix.pe.validation;

import java.util.Map;

public class FieldList {
    private String counter;
    private Map fields;
    /**
     * An OGNL expression evaluated against each element map; elements for which it is false are
     * removed from the list before validation, and a null or empty condition keeps every element.
     */
    private String condition;
    private boolean skipSignature = false;

    /**
     * 
     * @return String
     */
    public String getCounter() {
        return counter;
    }

    /**
     * 
     * @return Map
     */
    public Map getFields() {
        return fields;
    }

    /**
     * 
     * @param counter String
     */
    public void setCounter(String counter) {
        this.counter = counter;
    }

    /**
     * 
     * @param fields Map
     */
    public void setFields(Map fields) {
        this.fields = fields;
    }

    /**
     * 
     * @return String
     */
    public String getCondition() {
        return condition;
    }

    /**
     * 
     * @param condition String
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * 
     * @param skipSignature boolean
     */
    public void setSkipSignature(boolean skipSignature) {
        this.skipSignature = skipSignature;
    }

    /**
     * 
     * @return boolean
     */
    public boolean isSkipSignature() {
        return this.skipSignature;
    }
}
