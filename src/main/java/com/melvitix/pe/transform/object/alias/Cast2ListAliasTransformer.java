/*
 * Normalizes a parsed value to a List: a single value becomes a one-element list, while null and
 * existing lists are returned as the same object. Only parse is supported. When no alias is set,
 * the alias is the element name, and setAlias splits a dotted alias into a path and a key.
 */
package com.melvitix.pe.transform.object.alias;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Cast2ListAliasTransformer extends TransformerElement implements AliasTransformer {

	private String alias;
	
	private String[] aliasPath;	
	
	public Object format(Object data, Map context) throws TransformException {
		// Any call fails with a PeRuntimeException, so this element works only in the parse
		// direction.
		throw new PeRuntimeException("unsupported_method");
	}

	public Object parse(Object data, Map context) throws TransformException {
		if(data == null)
		{
			return data;
		}
		if(data instanceof List)
		{
			return data;
		}
		else
		{
			List result = new ArrayList(1);
			result.add(data);
			return result;
		}
	}

	public String getAlias() {
		if(alias == null)
		{
			return getName();
		}
		else
		{
			return alias;
		}
	}

	public void setAlias(String alias) {
		String[] tmpStr = alias.split("\\.");
		int length = tmpStr.length;
		this.alias = tmpStr[length-1];
//		如果最后一个字符有内容，则将其之前的内容作用路径处理
		if(length > 1)
		{
			List al = new ArrayList(length-1);
			for(int i=0; i<length-1; i++)
			{
				String token = tmpStr[i].trim();
//				过滤掉空字符串，主要用来过滤掉随意的路径写法，容易造成错误的内容
				if(token.length() > 0)
				{
					al.add(token);
				}
			}
			if(al.size() > 0)
			{
				aliasPath = (String[]) al.toArray(new String[0]);
			}
		}
		
	}

	public String[] getAliasPath() {
		return aliasPath;
	}


}
