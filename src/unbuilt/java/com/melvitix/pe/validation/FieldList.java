/*
 * Plain holder for a counter name, a map of fields, a condition string and a skipSignature flag
 * that defaults to false; it has no logic of its own.
 */
package com.melvitix.pe.validation;

import java.util.Map;

public class FieldList {
    private String counter;

    private Map fields;

    private String condition;

    private boolean skipSignature = false;

    public String getCounter() {
        return counter;
    }

    public Map getFields() {
        return fields;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    public void setFields(Map fields) {
        this.fields = fields;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setSkipSignature(boolean skipSignature) {
        this.skipSignature = skipSignature;
    }

    public boolean isSkipSignature() {
        return skipSignature;
    }
}
