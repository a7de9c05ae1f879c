/*
 * Converts one field's value between two forms. format maps an outgoing value through a lookup
 * table, with a catch-all and a default for null. parse can prefix the value with sibling fields
 * from the parent, then maps it through the reverse table or trims it by cutLength. setAlias
 * splits a dotted alias into the key name and the path of nested maps that MapAliasTransformer
 * follows.
 */
package com.melvitix.pe.transform.object.alias;

import com.melvitix.pe.transform.InnerProperties;
import com.melvitix.pe.transform.ReverseInnerProperties;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ElementAliasTransformer extends TransformerElement implements AliasTransformer {
	private String alias;
	private String[] aliasPath;
    private Map formatMapping;
    private Map parseMapping;
    /**
     * Positive values trim that many characters from the end in parse. Negative values trim from
     * the start. Zero turns trimming off.
     */
    private int cutLength = 0;
    private String[] mergeNames;
    private String mergeDelimiter;
    private String defaultValue;
    
    
	public Object format(Object source, Map parent) throws TransformException {
    	// The default replaces only null. It then goes through the same mapping as real values.
    	if(source==null&&defaultValue!=null) {
    		source = defaultValue;
    	}
    	if(formatMapping!=null&&source!=null) {
        	String stringSource = source.toString();
	    	// Lookup is by string form, with "@@@" as the catch-all key. Whenever a mapping is
	    	// set, the result is a String even if the source was not.
	    	String dest = (String)formatMapping.get(stringSource);
	    	if(dest==null)
	    		dest = (String)formatMapping.get("@@@");
	    	if(dest==null) {
	    		return stringSource;
	    	}
	    	else {
	    		return dest;
	    	}
    	}
    	else {
    		return source;
    	}
    }

    public Object parse(Object source, Map parent) throws TransformException {
    	// Each merged value is followed by the delimiter, including the last one. For example,
    	// names "a,b", delimiter "-", a=1, b=2 and source "x" give "1-2-x".
    	if(mergeNames!=null) {
    		StringBuffer buffer = new StringBuffer();
    		for(int i=0; i<mergeNames.length; i++) {
    			buffer.append(parent.get(mergeNames[i]));
    			if(mergeDelimiter!=null) {
    				buffer.append(mergeDelimiter);
    			}
    		}
    		buffer.append(source);
    		source = buffer.toString();
    	}
    	// The parse mapping takes precedence. cutLength is applied only when no mapping is set.
    	if(parseMapping!=null&&source!=null) {
    		String stringSource = source.toString();
	    	String dest = (String)parseMapping.get(stringSource);
	    	if(dest==null)
	    		dest = (String)parseMapping.get("@@@");
	    	if(dest==null) {
	    		return stringSource;
	    	}
	    	else {
	    		return dest;
	    	}
    	}
    	else if(cutLength!=0&&source!=null) {
    		// With cutLength 2, "12345" becomes "123"; with -2 it becomes "345". Strings shorter
    		// than the cut are returned unchanged.
    		if(cutLength>0) {
	    		String stringSource = source.toString();
	    		if(stringSource.length()>=cutLength) {
	    			stringSource = stringSource.substring(0, stringSource.length()-cutLength);
	    		}
    			return stringSource;
    		}
    		else {
	    		String stringSource = source.toString();
	    		if(stringSource.length()>=-cutLength) {
	    			stringSource = stringSource.substring(-cutLength);
	    		}
    			return stringSource;
    		}
    	}
    	else {
	    	return source;
    	}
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
		// "a.b.c" gives alias "c" and path [a, b]. Empty or blank path segments are dropped, and
		// the last segment is not trimmed.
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

	public void setMapping(String str) {
		// Both tables are built from the same string, so format and parse use matching directions
		// of one mapping.
		formatMapping = new InnerProperties(str);
		parseMapping = new ReverseInnerProperties(str);
	}
	
	public void setCutLength(int cut) {
		this.cutLength = cut;
	}

	public void setMergeNames(String mergeNamesString) {
		// Names are split on commas without trimming, so spaces around them become part of the
		// parent keys looked up in parse.
		this.mergeNames = mergeNamesString.split(",");
	}

	public void setMergeDelimeter(String mergeDelimeter) {
		this.mergeDelimiter = mergeDelimeter;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
