package com.melvitix.pe.transform;

/**
 * 双向格式化转换
 * 
 *
 */
public interface Transformer extends Formatter, Parser {

}
