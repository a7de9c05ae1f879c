/*
 * Applies one child transformer to every item of a list, in both directions. A null input becomes
 * a new empty list, and a non-list value is first wrapped in a one-element list. The single child
 * is held in field, and the child-management methods accept one child, at index 0 only.
 */
package com.melvitix.pe.transform.object.alias;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListAliasTransformer extends TransformerElement implements AliasTransformer {

	
	/** alias的实际值，如果在alias中带路径的话，将不其存储到aliasPath之中，此时alias值即为相对于其所在父节点的key值 */
	private String alias;
	
	/** alias路径表，即其为多层Map中的路径 */
	private String[] aliasPath;	
	
	/**
	 * Must be set through addChild before format or parse; it is called once per item, so null or
	 * empty input works without it.
	 */
	private TransformerElement field;
	
	public Object format(Object data, Map context) throws TransformException {
		if (log.isDebugEnabled()) log.debug("before format:" + data);
		if(data == null)
		{
			return new ArrayList(0);
		}
		else if(data instanceof List)
		{
			
		}
		else
		{
			List tmpList = new ArrayList(1);
			tmpList.add(data);
			data = tmpList;
		}
		
		// Items are replaced in place, so a List passed in is itself modified and returned rather
		// than copied.
		List result = (List)data;
		for(int i=0; i<result.size(); i++)
		{
			Object item = result.get(i);
			Object tmpResult = field.format(item, context);
			result.set(i, tmpResult);
		}
		if (log.isDebugEnabled()) log.debug("after format:" + result);
		return result;
	}

	public Object parse(Object data, Map context) throws TransformException {
		if (log.isDebugEnabled()) log.debug("before parse:" + data);
		if(data == null)
		{
			return new ArrayList(0);
		}
		else if(data instanceof List)
		{
			
		}
		else
		{
			List tmpList = new ArrayList(1);
			tmpList.add(data);
			data = tmpList;
		}
		
		List result = (List)data;
		for(int i=0; i<result.size(); i++)
		{
			Object item = result.get(i);
			Object tmpResult = field.parse(item, context);
			result.set(i, tmpResult);
		}
		if (log.isDebugEnabled()) log.debug("after parse:" + result);
		return result;
	}

	/**
	 * With no alias set, the element name is the key the parent reads and writes.
	 */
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

	/**
	 * A second child is rejected with invalid_child; removeChild(0) must be called before another
	 * child can be set.
	 */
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

	/**
	 * Returns an empty array when no child is set, so parents iterating the children see nothing.
	 */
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
