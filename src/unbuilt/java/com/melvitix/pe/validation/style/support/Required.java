/*
 * Handles empty values as a breakable validator, where returning true stops further checks and
 * false lets them continue. When required is set, a null or blank value ends the chain without
 * error; otherwise it raises the error. A non-blank value always continues.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractBreakableValidator;
import com.melvitix.pe.validation.ValidationException;

import java.util.Map;

public class Required extends AbstractBreakableValidator {
    private boolean required = true;

    public boolean validate(String fieldName, Object value, Map params, String messageKey, Context context)
            throws ValidationException {

        boolean requiredTemp = required;

        if (params != null) {
            String param = (String) params.get("option");
            if (param != null) {
                // Boolean.valueOf yields true only for "true" in any case, so any other option
                // text means false, and blank values then raise the error.
                requiredTemp = Boolean.valueOf(param).booleanValue();
            }
        }

        String valueTemp;
        if (!(value instanceof String) && value != null) {
            // Non-string values are judged by their toString text.
            valueTemp = value.toString();
        } else {
            valueTemp = (String) value;
        }

        if (valueTemp == null || valueTemp.trim().length() == 0) {
            // 跳出
            if (requiredTemp) {
                return true;
            }

            // 错误消息
            throw error(messageKey, new Object[] { fieldName });
        }
        // A non-blank value lets later validators run.
        return false;
    }

    public void setOption(boolean required) {
        this.required = required;
    }
}
