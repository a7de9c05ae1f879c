package com.melvitix.pe.validation;

import com.melvitix.pe.core.Context;

import java.util.Map;

/**
 * 可中路验证类(过滤器等)
 *
 */
public interface BreakableValidator extends Validator {

    /**
     * 
     * @param name
     * @param value
     * @param setting
     * @param msgKey
     * @param ctx
     * @return true校验通过，false校验失败（需要使中路）
     * @throws ValidationException
     */
    public boolean validate(String name, Object value, Map setting,
            String msgKey, Context ctx) throws ValidationException;
}
