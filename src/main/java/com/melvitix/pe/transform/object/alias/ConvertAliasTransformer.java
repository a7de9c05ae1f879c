/*
 * Wraps exactly one child transformer and delegates both directions to it. On parse, when the
 * child is a stream Field and the input is a String, the string is first encoded to bytes with
 * that field's encoding, so the field parses bytes rather than text. The single child is held in
 * field, and the child-management methods accept one child, at index 0 only.
 */
package com.melvitix.pe.transform.object.alias;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Field;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConvertAliasTransformer extends TransformerElement implements AliasTransformer {

	
	/** alias的实际值，如果在alias中带路径的话，将不其存储到aliasPath之中，此时alias值即为相对于其所在父节点的key值 */
	private String alias;
	
	/** alias路径表，即其为多层Map中的路径 */
	private String[] aliasPath;	
	
	/**
	 * Set through addChild; format and parse both call it without a null check, so a child must be
	 * added first.
	 */
	private TransformerElement field;
	
	public Object format(Object data, Map context) throws TransformException {
		return field.format(data, context);
	}

	public Object parse(Object data, Map context) throws TransformException {
		if(data == null)
		{
			// Null input returns null without consulting the child.
			return null;
		}
		if((Object)field instanceof Field && data instanceof String)
		{
			try {
				// The field's encoding must be a charset name Java recognises; otherwise the
				// UnsupportedEncodingException is wrapped as fail_to_parse.
				byte[] bytes = ((String)data).getBytes(((Field)(Object)field).getEncoding());
				return field.parse(bytes, context);
			} catch (UnsupportedEncodingException e) {
				throw new TransformException("fail_to_parse", e);
			}
		}
		else
		{
			return field.parse(data, context);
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

	public void addChild(Object child) {
		if(field == null)
		{
			field = (TransformerElement)child;
		}
		else
		{
			throw new PeRuntimeException("invalid_child");
		}
	}

	public void addChild(int index, Object child) {
		if(index == 0 && field == null)
		{
			field = (TransformerElement)child;
		}
		else
		{
			throw new PeRuntimeException("invalid_child");
		}
		
	}

	public Object getChild(int indexNo) {
		// Ignores indexNo and returns the only child, or null when none has been added.
		return field;
	}

	public void removeChild(int index) {
		if(index == 0 && field != null)
		{
			field = null;
		}
		else
		{
			throw new PeRuntimeException("cannot_remove_child");
		}
		
	}

	public Object[] getChildren() {
		if(field != null)
		{
			return new Object[]{field};
		}
		else
		{
			return new Object[]{};
		}
	}
	
}
