package com.melvitix.pe.validation;

/**
 * 单个field的validate类
 */
public interface Validator {

}
