/*
 * Transforms a map field by field through its child transformers, renaming keys along the way.
 * format reads each child's value under the child's name, formats it, and stores it under the
 * child's alias, nested along its alias path if it has one. parse does the reverse: it reads from
 * the alias location, parses the value, and stores it under the name. Both start from a shallow
 * copy of the input, so keys no child rewrites pass through unchanged. Every child must implement
 * AliasTransformer, or the cast fails as a TransformException.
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
	private String alias;
	private String[] aliasPath;
    
    public Object format(Object source, Map parent) throws TransformException {
    	if(log.isDebugEnabled()) {
    		log.debug(new StringBuffer("before format:").append(source).toString());
    	}
    	// A null input is treated as an empty map. Any other non-map input is rejected.
    	if(!(source instanceof Map)) {
			if(source!=null) {
				throw new TransformException(new StringBuffer(getClass().getName())
						.append(".format error: invalid input data").append(getName()).toString());
			}
			// 输入的source为空
			source = new HashMap(0);
    	}
    	// Writes go to a copy, so the caller's map is unchanged. Original keys stay alongside the
    	// aliased ones.
    	Map aMap = new HashMap((Map)source);
    	Object[] children = getChildren();
    	for(int i=0; i<children.length; i++) {
    		TransformerElement element = (TransformerElement)children[i];
			try {
				// Input is taken from source, not aMap, so one child's output never becomes
				// another child's input.
				Object dest = element.format(((Map)source).get(element.getName()), (Map)source);
				AliasTransformer alias = (AliasTransformer)element;
				if(alias.getAliasPath()!=null) {
					Map mapBuffer = aMap;
					String[] aliasPath = alias.getAliasPath();
					for(int j=0; j<aliasPath.length; j++) {
						// Each nested map is copied before writing, so nested maps in source are
						// left unchanged. For example, alias "addr.city" sets aMap.addr.city. An
						// existing non-map value on the path makes the cast fail.
						Map mapBufferChild = (Map)mapBuffer.get(aliasPath[j]);
						if(mapBufferChild==null) {
							mapBufferChild = new HashMap();
						}
						else {
							mapBufferChild = new HashMap(mapBufferChild);
						}
						mapBuffer.put(aliasPath[j], mapBufferChild);
						mapBuffer = mapBufferChild;
					}
					mapBuffer.put(alias.getAlias(), dest);
				}
				else {
					aMap.put(alias.getAlias(), dest);
				}
			} catch (Exception e) {
				// Any failure, including a child that is not an AliasTransformer, is reported with
				// the child's name.
				throw new TransformException(new StringBuffer(getClass().getName())
						.append(".format error: ").append(element.getName()).toString(), e);
			}
    	}
    	if(log.isDebugEnabled()) {
    		log.debug(new StringBuffer("after format:").append(aMap).toString());
    	}
    	return aMap;
    }

    public Object parse(Object source, Map parent) throws TransformException {
    	if(log.isDebugEnabled()) {
    		log.debug(new StringBuffer("before parse:").append(source).toString());
    	}
    	if(!(source instanceof Map)) {
			if(source!=null) {
				throw new TransformException(new StringBuffer(getClass().getName())
						.append(".parse error: invalid input data").append(getName()).toString());
			}
			// 输入的source为空
			source = new HashMap(0);
    	}
    	Map aMap = new HashMap((Map)source);
    	Object[] children = getChildren();
    	for(int i=0; i<children.length; i++) {
    		TransformerElement element = (TransformerElement)children[i];
			try {
				AliasTransformer alias = (AliasTransformer)element;
				if(alias.getAliasPath()!=null) {
					// The path is followed in the original source. If any level is missing, the
					// child is skipped and no key is written for it.
					Map mapBuffer = (Map)source;
					String[] aliasPath = alias.getAliasPath();
					for(int j=0; j<aliasPath.length; j++) {
						mapBuffer = (Map)mapBuffer.get(aliasPath[j]);
						if(mapBuffer==null) {
							break;
						}
					}
					if(mapBuffer!=null) {
						Object dest = element.parse(mapBuffer.get(alias.getAlias()), (Map)source);
						aMap.put(element.getName(), dest);
					}
				}
				else {
					// Without a path, the value is read from the top level under the alias and
					// stored under the child's name.
					Object dest = element.parse(((Map)source).get(((AliasTransformer)element).getAlias()), (Map)source);
					aMap.put(element.getName(), dest);
				}
			} catch (Exception e) {
				throw new TransformException(new StringBuffer(getClass().getName())
						.append(".parse error: ").append(element.getName()).toString(), e);
			}
    	}
    	if(log.isDebugEnabled()) {
    		log.debug(new StringBuffer("after parse:").append(aMap).toString());
    	}
    	return aMap;
    }

	/**
	 * @return the alias
	 */
	public String getAlias() {
		if(alias==null) {
			return getName();
		}
		else {
			return alias;
		}
	}

	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		String[] fields = alias.split("\\.");
		int length = fields.length;
		this.alias = fields[length-1];
		if(length>1) {
			List list = new ArrayList(length-1);
			for(int i=0; i<length-1; i++) {
				String buffer = fields[i].trim();
				if(buffer.length()>0) {
					list.add(buffer);
				}
			}
			if(list.size()>0) {
				aliasPath = (String[])list.toArray(new String[0]);
			}
		}
	}

	public String[] getAliasPath() {
		return aliasPath;
	}
}
