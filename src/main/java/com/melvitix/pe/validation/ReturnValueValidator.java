package com.melvitix.pe.validation;

import com.melvitix.pe.core.Context;

import java.util.Map;

/**
 * 单个field的validate类
 */
public interface ReturnValueValidator extends Validator {

    /**
     * 
     * @param value
     * @param setting
     * @param msgKey
     * @return 转换后的值, 如果验证不通过拋出 ValidationException
     * @throws ValidationException
     */
    public Object validate(String name, Object value, Map setting,
            String msgKey, Context ctx) throws ValidationException;
}
