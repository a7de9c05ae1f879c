/*
 * Parses a stored data string with a transformer looked up by a composed name and returns the list
 * found in the result. The name is path, then localName, then the context value under
 * identityName, then $count when count is positive; for example path /a/b, localName Item, context
 * value X and count 2 give a/b/ItemX$2. The data is encoded with the configured encoding, GBK
 * unless the constructor's second token gives another.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.StaticTransformerFactory;
import com.melvitix.pe.transform.Transformer;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 用指定的变换解析数据字符串，返回结果中的列表<br/>
 * 构造参数: identityName[,encoding]，encoding默认为GBK
 */
public class ListMergeElementResolver implements ElementResolver {
	private int row;			//行
	private int col;			//列
	private String data;		//待解析数据
	private String identityName;
	private Map currentContext;
	private String localName;
	private int count;
	public void setPath(String value) {
		// Normalizes to a trailing slash and no leading slash, so /a/b and a/b/ both become a/b/.
		if(value.endsWith("/")) {
			this.path = value;
		} else {
			this.path = value +"/";
		}
		if(path.startsWith("/")) {
			this.path = path.substring(1);
		}
	}

	public void setLocalName(String name) {
		localName = name;
	}
	public void setContext(Map ctx) {
		currentContext = ctx;
	}
	public void setCount(int value) {
		count = value;
	}
	
	private String path;
	private String encoding  = "GBK";
	public ListMergeElementResolver(String config) {
		String[] params = StringUtils.tokenizeToStringArray(config, ",");
		identityName = params[0];
		if(params.length > 1) {
			encoding = params[1];
		}
	}
	public Object resolve() {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes(encoding));
			String dataName = localName + (currentContext == null?"":currentContext.get(identityName));
			if(count > 0) dataName += "$"+count;
			if(path != null) dataName = path + dataName;
			Transformer dataTransformer = StaticTransformerFactory.getTransformer(dataName);
			Object ret = dataTransformer.parse(in, null);
			// A non-list result is treated as a Map and replaced by its first List value in
			// iteration order; a map with no List value is returned as is.
			if(!(ret instanceof List)) {
				Map map = (Map)ret;
				Iterator it = map.values().iterator();
				while(it.hasNext()) {
					Object o = it.next();
					if(o instanceof List) {
						ret = o;
						break;
					}
				}
			}
			return ret;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	public int getRow() {
		return row;
	}
	public void setRow(int row) {
		this.row = row;
	}
	public int getCol() {
		return col;
	}
	public void setCol(int col) {
		this.col = col;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	
}
