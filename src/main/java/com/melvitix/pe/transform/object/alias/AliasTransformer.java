/*
 * Contract for transformers addressed by an alias, where a dotted alias yields a path of nested
 * map keys plus a final key.
 */
package com.melvitix.pe.transform.object.alias;

import com.melvitix.pe.transform.object.ObjectTransformer;

public interface AliasTransformer extends ObjectTransformer {
	
	public String getAlias();
	
	/**
	 *  设置数据数据映射，其中如果alias为"."分隔的路径，则表明对象实际为Map结构，同时此path为多层Map间路径
     *  比如 alias为"a.b.c"，则取值为map.get("a").get("b").get("c")
	 * @param alias
	 */
	public void setAlias(String alias);
	
    
	public String[] getAliasPath();
	
}
