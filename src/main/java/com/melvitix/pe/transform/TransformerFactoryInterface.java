/*
 * Declares looking up a Transformer, which both formats and parses, by a string id.
 */
package com.melvitix.pe.transform;

/**
 * 转化工厂接口
 * 
 *
 */
public interface TransformerFactoryInterface {
	public Transformer getTransformer(String id);
}
