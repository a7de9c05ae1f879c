/*
 * Transforms a single scalar value. format substitutes defaultValue for null and translates the
 * trimmed string through the mapping table. parse substitutes the default, can prefix values taken
 * from the context, and then either translates through resMapping or trims characters by
 * cutLength. setMapping builds both tables together, so cutLength takes effect only when no
 * mapping is set.
 */
package com.melvitix.pe.transform.object.alias;

import com.melvitix.pe.transform.InnerProperties;
import com.melvitix.pe.transform.ReverseInnerProperties;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ElementAliasTransformer extends TransformerElement implements AliasTransformer, ElementFactoryAware {

	private String alias;
	private String[] aliasPath;
	
//	对应值的mapping
	private Map mapping;
	
//	反向转换map
	private Map resMapping;
	
	private int cutLength = 0;

//	当需要多个值拼装后放入一个元素中时，进行额外控制
	private String[] mergeNames;
	
	private String mergeDelimeter;
	
//	默认值，数据为空时使用，先于mapping处理
	private String defaultValue;
	
	
	
	private ElementFactory ef;
	
	public Object format(Object data, Map context) throws TransformException {
		if(data == null && defaultValue != null)
		{
			data = defaultValue;
		}
		if(mapping != null && data != null)
		{	
			String tmpStr = data.toString().trim();
			String tmpStr2 = (String)mapping.get(tmpStr);
			if(tmpStr2 == null)
			{
				// Key "@@@" acts as a catch-all entry; when neither key matches, the trimmed
				// string itself is returned, so a mapped element returns a String.
				tmpStr2 = (String)mapping.get("@@@");
			}
			tmpStr = tmpStr2 == null?tmpStr:tmpStr2;
			return tmpStr;
		}
		return data;
	}

	public Object parse(Object data, Map context) throws TransformException {
		if(data == null && defaultValue != null)
		{
			data = defaultValue;
		}	
		if(mergeNames != null)
		{	
			// Appends each named context value followed by the delimiter, then the data. For names
			// "a,b", delimiter "-", context {a=1, b=2} and data "x" the result is "1-2-x". A name
			// missing from the context appends "null".
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<mergeNames.length; i++)
			{
				Object obj = context.get(mergeNames[i]);
				sb.append(obj);
				if(mergeDelimeter != null)
				{
					sb.append(mergeDelimeter);
				}
			}
			sb.append(data);
			data = sb.toString();
		}
		if(resMapping != null && data != null)
		{	
			String retStr = data.toString().trim();
			String retStr2 = (String)resMapping.get(retStr);
			if(retStr2 == null)
			{
				retStr2 = (String)resMapping.get("@@@");
			}
			retStr = retStr2 == null?retStr:retStr2;
			return retStr;
		}
		else if(cutLength != 0 && data != null)
		{
			// A positive cutLength drops that many trailing characters, so 2 turns "123456" into
			// "1234". A negative one drops leading characters, so -2 gives "3456". Strings shorter
			// than the cut are returned unchanged.
			if(cutLength > 0)
			{
				String retStr = data.toString();
				if(retStr.length() >= cutLength)
				{
					retStr = retStr.substring(0, retStr.length() - cutLength);
				}
				return retStr;
			}
			else
			{
				String retStr = data.toString();
				if(retStr.length() >= -cutLength)
				{
					retStr = retStr.substring(-cutLength);
				}
				return retStr;
			}
		}
		return data;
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

	public void setMapping(String mappingValue) {
		// setElementFactory must be called before setMapping, or the tables are built without the
		// application context.
		if(ef != null && ef.getApplicationContext() != null)
		{
			this.mapping = new InnerProperties(mappingValue, ef.getApplicationContext());
			this.resMapping = new ReverseInnerProperties(mappingValue, ef.getApplicationContext());
		}
		else
		{
			this.mapping = new InnerProperties(mappingValue);
			this.resMapping = new ReverseInnerProperties(mappingValue);
		}
		
	}

	public void setCutLength(int cutLength) {
		this.cutLength = cutLength;
	}

	public void setMergeNames(String mergeNames) {
		// Names are split on commas without trimming, so "a, b" looks up " b" in the context.
		this.mergeNames = mergeNames.split(",");
	}

	public void setMergeDelimeter(String mergeDelimeter) {
		this.mergeDelimeter = mergeDelimeter;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setElementFactory(ElementFactory ef) {
		this.ef = ef;
	}
	
}
