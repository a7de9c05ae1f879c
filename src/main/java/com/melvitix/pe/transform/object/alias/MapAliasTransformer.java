/*
 * Reshapes a Map by renaming, nesting and flattening entries through child alias transformers.
 * Both directions start from a shallow copy of the input, so keys that no child handles pass
 * through, and each child gets the input map as its context. format reads a child's value under
 * its name and writes the result under its alias, possibly inside nested maps along the alias
 * path. parse reads from the alias and path and writes under the child's name. An empty alias or
 * empty name merges a map result into the enclosing level instead of storing it under a key.
 */
package com.melvitix.pe.transform.object.alias;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.TransformerListNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapAliasTransformer extends TransformerListNode implements AliasTransformer {

	/** alias的实际值，如果在alias中带路径的话，将不其存储到aliasPath之中，此时alias值即为相对于其所在父节点的key值 */
	private String alias;
	
	/** alias路径表，即其为多层Map中的路径 */
	private String[] aliasPath;	
	
	
	@SuppressWarnings("unchecked")
	public Object format(Object data, Map context) throws TransformException {
		if (log.isDebugEnabled()) log.debug("before format:" + data);
		if (data == null) {
			return new HashMap(0);
		}

		if (! (data instanceof Map)) {
			throw new TransformException(getClass().getName() + ".format error: invalid input data" + getName());
		}
		// Copying first keeps the original entries, so a renamed key appears under both its old
		// name and its alias unless the two are equal.
		Map result = new HashMap((Map) data);
		Object[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			TransformerElement element = (TransformerElement) children[i];
			
			Object tmpResult;
			try {
				tmpResult = element.format(((Map) data).get(element.getName()), (Map) data);
				AliasTransformer at = (AliasTransformer)element;
//				如果alias为空，表明需要将处理结果进行打平处理，否则就需要对其内容进行别名处理
				if(at.getAlias() != null && at.getAlias().length() != 0)
				{
					if(at.getAliasPath() == null)
					{
						result.put(at.getAlias(), tmpResult);
					}
					else
					{
						Map currentResult = result; 
						String[] ap = at.getAliasPath();
						for(int j=0; j<ap.length; j++)
						{
							Map tmpMap = (Map)currentResult.get(ap[j]);
							if(tmpMap == null)
							{
								tmpMap = new HashMap();
							}
							else
							{
								// Each existing level is copied before writing because the result
								// is only a shallow copy, and writing into it directly would
								// change nested maps inside the caller's input. Example: alias
								// "x.y" on input {x={k=1}} yields {x={k=1, y=...}}, while the
								// input's x map still holds only k.
								tmpMap = new HashMap(tmpMap);
							}
							currentResult.put(ap[j], tmpMap);
							currentResult = tmpMap;
						}
						
						currentResult.put(at.getAlias(), tmpResult);
					}
				}
				else
				{
					if(at.getAliasPath() == null)
					{
						// Flattening merges a map result key by key: {id=1} from child "user" adds
						// id=1 beside the original user entry. Any other result type raises
						// pe.tf.alias_null_and_result_is_not_a_map, which is then wrapped with the
						// child's name.
						if (tmpResult instanceof Map) {
							result.putAll((Map) tmpResult);
						} else {
							throw new TransformException("pe.tf.alias_null_and_result_is_not_a_map", new Object[] {at.getName(), tmpResult});
						}
					}
					else
					{
						Map currentResult = result; 
						String[] ap = at.getAliasPath();
						for(int j=0; j<ap.length; j++)
						{
							Map tmpMap = (Map)currentResult.get(ap[j]);
							if(tmpMap == null)
							{
								tmpMap = new HashMap();
							}
							else
							{
								tmpMap = new HashMap(tmpMap);
							}
							currentResult.put(ap[j], tmpMap);
							currentResult = tmpMap;
						}
						
						if (tmpResult instanceof Map) {
							currentResult.putAll((Map) tmpResult);
						} else {
							throw new TransformException("pe.tf.alias_null_and_result_is_not_a_map", new Object[] {at.getName(), tmpResult});
						}
					}
				}
			} catch (Exception e) {
				throw new TransformException(getClass().getName() + ".format error: " + element.getName(),e);
			}
		}
		if (log.isDebugEnabled()) log.debug("after format:" + result);
		return result;
	}

	@SuppressWarnings("unchecked")
	public Object parse(Object data, Map context) throws TransformException {
		if (log.isDebugEnabled()) log.debug("before parse:" + data);
		if (data == null) {
			return new HashMap(0);
		}
		if (! (data instanceof Map)) {
			throw new TransformException(getClass().getName() + ".parse error: invalid input data" + getName());
		}
		// Keys that no child maps are kept as they are; a child whose path is missing is skipped,
		// so any copied entry under its name stays.
		Map result = new HashMap((Map) data);
		
		Object[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			TransformerElement element = (TransformerElement) children[i];
			Object tmpResult;
			try {
				AliasTransformer at = (AliasTransformer)element;
				if (at.getAlias() == null || at.getAlias().length() == 0)
				{
					if(at.getAliasPath() != null)
					{
						Map currentMap = (Map)data;
						String[] ap = at.getAliasPath();
						for(int j=0; j<ap.length; j++)
						{
							// A missing level ends the walk; a level that is present but not a Map
							// fails the cast and is reported for that child.
							currentMap = (Map)currentMap.get(ap[j]);
							if(currentMap == null)
								break;
						}
						if(currentMap != null)
						{
//							以路径所指的当前节点作为解析数据
							tmpResult = element.parse(currentMap, (Map) data);
							// With an empty name, a map result is merged into the top level rather
							// than stored; a non-map result is stored under that empty or null
							// key.
							if (element.getName() == null || element.getName().length() == 0) {
								if (tmpResult instanceof Map) {
									result.putAll((Map) tmpResult);
								} else {
									result.put(element.getName(), tmpResult);
								}
							} else {
								result.put(element.getName(), tmpResult);
							}
						}
					}
					else
					{
						tmpResult = element.parse(data, (Map) data);
						if (element.getName() == null || element.getName().length() == 0) {
							if (tmpResult instanceof Map) {
								result.putAll((Map) tmpResult);
							} else {
								result.put(element.getName(), tmpResult);
							}
						} else {
							result.put(element.getName(), tmpResult);
						}
					}
				}
				else
				{
					if(at.getAliasPath() != null)
					{
						Map currentMap = (Map)data;
						String[] ap = at.getAliasPath();
						for(int j=0; j<ap.length; j++)
						{
							currentMap = (Map)currentMap.get(ap[j]);
							if(currentMap == null)
								break;
						}
						if(currentMap != null)
						{
							tmpResult = element.parse(currentMap.get(at.getAlias()), (Map) data);
							if (element.getName() == null || element.getName().length() == 0) {
								if (tmpResult instanceof Map) {
									result.putAll((Map) tmpResult);
								} else {
									result.put(element.getName(), tmpResult);
								}
							} else {
								result.put(element.getName(), tmpResult);
							}
						}
					}
					else
					{
						tmpResult = element.parse(((Map) data).get(((AliasTransformer) element).getAlias()), (Map) data);
						if (element.getName() == null || element.getName().length() == 0) {
							if (tmpResult instanceof Map) {
								result.putAll((Map) tmpResult);
							} else {
								result.put(element.getName(), tmpResult);
							}
						} else {
							result.put(element.getName(), tmpResult);
						}
					}
				}
				
			} catch (Exception e) {
				throw new TransformException(getClass().getName() + ".parse error: " + element.getName(),e);
			}
		}
		if (log.isDebugEnabled()) log.debug("after parse:" + result);
		return result;
	}

	
	/**
	 * Returns the alias as set, with no fallback to the name, so an unset alias means flattening
	 * when this element sits inside another MapAliasTransformer.
	 */
	public String getAlias() {
		return alias;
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
