/*
 * Writes a collection or a Java array as a JSON array by handing each item to the single child
 * element, and parses a Jackson array node into a List by having that child parse each item.
 * skipItemNull drops null items on both paths. addChild must have been called before formatting or
 * parsing, because both use child directly.
 */
package com.melvitix.pe.transform.json;

import com.melvitix.pe.transform.TransformException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 描述：
 * <p>
 * Format 可以直接格式化数组或集合类，设置 skipItemNull 时忽略为 null 的 item<br>
 * Parse 的结果为 List
 */
public class JsonArray extends AbstractJsonElement {
	
	private static final byte[] L_BRACKET = "[".getBytes();
	private static final byte[] R_BRACKET = "]".getBytes();
	
	
	private boolean skipItemNull = false;
	
	private AbstractJsonElement child;
	

	public boolean isSkipItemNull() {
		return skipItemNull;
	}

	public void setSkipItemNull(boolean skipItemNull) {
		this.skipItemNull = skipItemNull;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected void formatValue(OutputStream out, Object data, Map context)
			throws TransformException {
		try {
			if(data == null) {
				out.write(NULL);
			}
			else {
				// Data that is neither a Collection nor an array leaves value as this empty list,
				// so it formats as [].
				Collection value = new ArrayList();
				if(data instanceof Collection) {
					value = (Collection) data;
				}
				else if(data.getClass().isArray()) {
					// Items are read through reflection so that primitive arrays work too, with
					// each element boxed by Array.get; when skipItemNull is set, nulls are already
					// filtered out here.
					for(int i=0;i<Array.getLength(data);i++) {
						Object o = Array.get(data, i);
						if(o != null || ! skipItemNull) {
							value.add(o);
						}
					}
				}
				out.write(L_BRACKET);
				int index = 0;
				for(Iterator it = value.iterator();it.hasNext();) {
					Object obj = it.next();
					// Collections are not pre-filtered, so nulls are skipped again at this point.
					if(obj == null && skipItemNull) {
						continue;
					}
					// index counts only the items actually written, so a comma precedes each
					// written item except the first; for example, [null, 1, 2] with skipItemNull
					// gives [1,2].
					if(index >0) {
						out.write(COMMA);
					}
					child.format(out, obj, context);
					index ++;
				}
				out.write(R_BRACKET);
			}
		} 
		catch (IOException e) {
			throw new TransformException(e);
		}
	}

	public void addChild(Object child) {
		// Only one child is allowed and a second call throws; the accepted child gets this array
		// as its parent.
		if(this.child != null) {
			throw new IllegalArgumentException("Array only has a child.");
		}
		this.child = (AbstractJsonElement) child;
		this.child.setParent(this);
	}

	public Object[] getChildren() {
		// Returns a one-element array, which holds null if no child has been added.
		return new Object[] {child};
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Object parseValue(Object data, Map context)
			throws TransformException {
		if(data == null) {
			return null;
		}
		if(data instanceof JsonNode) {
			JsonNode node = (JsonNode) data;
			if(!node.isArray()){
				throw new TransformException( node.asText() +" is not array");
			}
			
			List list = new ArrayList();
			for(Iterator it = node.iterator();it.hasNext();) {
				JsonNode item = (JsonNode) it.next();
				// child.parse already applies the child's default value, so skipItemNull only
				// drops items that are still null after that step.
				Object value = child.parse(item, context);
				if(value == null && isSkipItemNull()) {
					continue;
				}
				list.add(value);
			}
			return list;
		}
		// Data that is not a JsonNode parses to null.
		return null;
	}

}
