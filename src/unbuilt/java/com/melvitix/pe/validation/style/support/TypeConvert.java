/*
 * Converts a value to a named type with a Converter looked up by type name, and fails validation
 * when no converter exists or the conversion throws. The type comes from a non-blank "type"
 * parameter, or otherwise the configured type; with no type the value passes through unconverted.
 * Setting the "convert" parameter to anything other than true keeps the original value, so the
 * conversion then acts only as a format check.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;
import com.melvitix.pe.validation.convert.ConversionException;
import com.melvitix.pe.validation.convert.Converter;

import java.util.Map;

/**
 * 类型转换前端验证器。
 * <p>
 * 使用<code>void setConverters(Map converters)</code>配置一批转换器，然后进行格式验证。
 *
 */
public class TypeConvert extends AbstractValidator {

    /**
     * Keyed by type-name strings, unlike Range, whose converters are keyed by Class.
     */
    private Map converters;
    private String type;

    /**
     * 转换并返回转换后的值。 转换器从<code>converters</code>中按类型选取，如果未指定类型，返回原始值。
     *
     * @exception ValidationException
     *                如果验证未通过
     */
    public Object validate(String fieldName, Object value, Map params, String key, Context context)
            throws ValidationException {

        String typeTemp = type;
        // Defaults to true, so the converted object replaces the value unless a non-blank
        // parameter says otherwise.
        boolean convert = true;
        if (params != null) {
            String param = (String) params.get("type");
            if (param != null && param.trim().length() > 0) {
                typeTemp = param;
            }
            param = (String) params.get("convert");
            if (param != null && param.trim().length() > 0) {
                convert = Boolean.valueOf(param).booleanValue();
            }
        }

        try {
            if (typeTemp == null || typeTemp.length() <= 0) {
                // 不执行转换
                return value;
            }
            // converters must be set before any call that names a type, since the lookup runs on
            // it directly.
            Converter con = (Converter) converters.get(typeTemp);
            if (con == null) {
                throw error(key, new Object[] { fieldName, typeTemp });
            }
            Object o = con.convert(value);
            // Example: type "int" with convert "false" still parses the value and reports
            // failures, but returns the original input.
            return convert ? o : value;
        } catch (ConversionException e) {
            // The message gets the field name and type name, the same arguments used when no
            // converter is registered.
            throw error(key, new Object[] { fieldName, typeTemp });
        }
    }

    public void setConverters(Map converters) {
        this.converters = converters;
    }

    public Map getConverters() {
        return converters;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
