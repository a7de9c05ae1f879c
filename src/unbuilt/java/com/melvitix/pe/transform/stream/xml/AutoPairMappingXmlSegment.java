/*
 * Writes a Map as one XML element whose body holds a pair element per key, each with a name
 * element containing the key and a value element containing the value. The wrapping element, head,
 * attributes, null handling, skip flags and key order work as in AutoMappingXmlSegment: head and
 * open tag first, then the body, then the close tag. Pair tag bytes are built from pairTagName,
 * nameTagName and valueTagName on the first format call and are then reused. With a mapping,
 * values are formatted by MapNode children; otherwise each value is written as escaped text. parse
 * always throws.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.transform.stream.Segment;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.util.config.MapNode;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoPairMappingXmlSegment extends Segment {
	private byte[] xmlHeadBytes;

	private String tagName;

	private byte[] closeTagBytes;

	private byte[] openTagBytes;

	/**
	 * Tag names for the pair wrapper and for its name and value children; they take effect only if
	 * set before the first format call.
	 */
	private String pairTagName;
	
	private String nameTagName;
	private String valueTagName;
	/**
	 * Precomputed bytes that surround each key and value; format builds them lazily.
	 */
	private byte[] pairStartBytes;
	private byte[] nameValueSeparatorBytes;
	private byte[] pairEndBytes;
	
	private Map attributes;

	private Expr attributeExpr;

	/**
	 * With the default of true, a null object produces no output; false writes an empty element
	 * instead.
	 */
	private boolean optionEnabled =true;
	
	private String xmlHead;
	
	private boolean formatOutput=false;

	private boolean skipBody=false;
	private static final String lineSeparator="\r\n";
	private static final byte[] lineSeparatorBytes=lineSeparator.getBytes();
	private static Pattern attributePattern=Pattern.compile("([^={}]{1,})=\\{([^{}]{1,})\\}");
	private String mapping;
	/**
	 * Charset for keys and values; tags, pair wrappers, head and attributes use the platform
	 * default charset.
	 */
	private String encoding;
	private List fieldsList;
	private boolean skipTag=false;
	
	public Object format(Object object, Map context) throws TransformException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		this.format(os, object, context);
		return os.toByteArray();
	}

	public void format(OutputStream os, Object object, Map context)
			throws TransformException {
		try {
			// Built once per instance: with pair, k and v as the three names, the bytes are
			// "<pair>\r\n<k>", "</k>\r\n<v>" and "</v>\r\n</pair>\r\n". Later setter calls do not
			// rebuild them, and an unset name appears as the text null.
			if(pairStartBytes==null){
				StringBuffer startTagBuf = new StringBuffer();
				startTagBuf.append('<').append(this.pairTagName).append(">\r\n");
				startTagBuf.append('<').append(this.nameTagName).append(">");
				this.pairStartBytes=startTagBuf.toString().getBytes();
				
				startTagBuf=new StringBuffer();
				startTagBuf.append("</").append(this.nameTagName).append(">\r\n");
				startTagBuf.append('<').append(this.valueTagName).append(">");
				nameValueSeparatorBytes=startTagBuf.toString().getBytes();
				
				startTagBuf=new StringBuffer();
				startTagBuf.append("</").append(this.valueTagName).append(">\r\n");
				startTagBuf.append("</").append(this.pairTagName).append(">\r\n");
				this.pairEndBytes=startTagBuf.toString().getBytes();
			}
			
			// The pair bytes are built before this check, so even a null object that writes
			// nothing initialises them.
			if (object == null) {
				if (optionEnabled) {
					return;
				}
				if(this.skipTag){
					return;
				}
				if (xmlHeadBytes != null) {
					os.write(xmlHeadBytes);
					os.write(lineSeparatorBytes);
				}
				if(formatOutput){
					//format a empty tag
					os.write(this.openTagBytes);
					if (attributes != null) {
						StringBuffer attrBuf = new StringBuffer();
						String attName;
						String attTmp;
						for (Iterator iter = this.attributes.entrySet().iterator(); iter
								.hasNext();) {
							attrBuf.append(' ');
							Map.Entry element = (Map.Entry) iter.next();
							attName = (String) element.getKey();
							attrBuf.append(attName).append("=\"");
							attTmp = attributeExpr.getValue((String) element
									.getValue(), context, object).toString();
							attrBuf.append(escapeXml(attTmp)).append('"');
						}
						attrBuf.append(' ');
						os.write(attrBuf.toString().getBytes());
					}
					os.write('>');
					os.write(lineSeparatorBytes);
					os.write(closeTagBytes);
					os.write(lineSeparatorBytes);
				}else{
					//format a empty tag
					os.write(this.openTagBytes);
					if (attributes != null) {
						StringBuffer attrBuf = new StringBuffer();
						String attName;
						String attTmp;
						for (Iterator iter = this.attributes.entrySet().iterator(); iter
								.hasNext();) {
							attrBuf.append(' ');
							Map.Entry element = (Map.Entry) iter.next();
							attName = (String) element.getKey();
							attrBuf.append(attName).append("=\"");
							attTmp = attributeExpr.getValue((String) element
									.getValue(), context, object).toString();
							attrBuf.append(escapeXml(attTmp)).append('"');
						}
						attrBuf.append(' ');
						os.write(attrBuf.toString().getBytes());
					}
					os.write('>');
					os.write(closeTagBytes);
				}
				return;
			}
			//格式化头
			if (this.skipTag == false) {
				if (xmlHeadBytes != null) {
					os.write(xmlHeadBytes);
					os.write(lineSeparatorBytes);
				}
				// The head and open tag are skipped together when skipTag is set, and the close
				// tag below follows the same flag.
				os.write(this.openTagBytes);
				if (attributes != null) {
					StringBuffer attrBuf = new StringBuffer();
					String attName;
					String attTmp;
					for (Iterator iter = this.attributes.entrySet().iterator(); iter
							.hasNext();) {
						attrBuf.append(' ');
						Map.Entry element = (Map.Entry) iter.next();
						attName = (String) element.getKey();
						attrBuf.append(attName).append("=\"");
						// Values are evaluated on every call with the map as root; a null result
						// fails on toString and is rethrown as a TransformException.
						attTmp = attributeExpr.getValue((String) element
								.getValue(), context, object).toString();
						attrBuf.append(escapeXml(attTmp)).append('"');
					}
					attrBuf.append(' ');
					os.write(attrBuf.toString().getBytes());
				}
				os.write('>');
				if (this.formatOutput) {
					os.write(lineSeparatorBytes);
				}
			}
			//格式化体
			if(!skipBody){
				Map elementMap;
				Object obj;
				//将对象数据按照指定的顺序序列化
				MapNode mapNode=null;
				if(this.mapping!=null){
					mapNode=(MapNode)elementFactory.getElement(this.mapping);
				}
				Iterator iter;
				// fieldsList fixes which keys are written and in what order; otherwise every key
				// is written in the map's iteration order.
				if(this.fieldsList!=null){
					iter=fieldsList.iterator();
				}else{
					// The object must be a Map here; another type fails the cast and becomes a
					// TransformException.
					iter=((Map)object).keySet().iterator();
				}
				
				
				for(;iter.hasNext();){
					String key=(String)iter.next();
					elementMap = (Map) object;
					obj = (Object) elementMap.get(key);
					
					Object closeTagBuf=null;
					//如果有mapNode,就使用mapNode的格式化.否则,直接序列化字段值
					//mapNode被没匹配上,就按默认序列化
					//最后还匹配不上,就抛运行时异常
					if(mapNode!=null){
						// Lookup order is the key, then the value's class name ("default" for a
						// null value), then "default". If none matches, a PeRuntimeException is
						// thrown. Only a child found by fallback gets the pair start, the name
						// element and the pair end written here.
						Element child=(Element)mapNode.getChild(key);
						if(child==null){
							child=(Element)mapNode.getChild(obj!=null?obj.getClass().getName():"default");
							if(child==null){
								child=(Element)mapNode.getChild("default");
							
								if(child==null){
									throw new PeRuntimeException("pls_define_default_in_mapping_node");
								}
							}
							//生成指定的根节点
							os.write(this.pairStartBytes);
							// Only the key is escaped and encoded with the configured charset; the
							// wrapper bytes use the platform default.
							os.write(escapeXml(key).getBytes(this.encoding));
							os.write(this.nameValueSeparatorBytes);
						}
						// Unlike AutoMappingXmlSegment, a null value is passed on as it is rather
						// than replaced by the map, and the map serves as the child's context; a
						// child of any other type writes nothing between the pair tags.
						if(child instanceof Format2Stream){
							//可以自定义构建自己的根节点
							((Format2Stream) child).format(os, obj,(Map)object);
						} else if (child instanceof TransformerElement) {
							os.write((byte[])((TransformerElement) child)
									.format(obj, (Map) object));
						}
						// Repeats the key lookup so that the pair is closed exactly when the
						// fallback path above opened it.
						if(mapNode.getChild(key)==null){
							os.write(this.pairEndBytes);
						}
						// Because pairEndBytes already ends with CRLF, formatting adds an empty
						// line after each pair.
						if(formatOutput){
							os.write(lineSeparatorBytes);
						}
					}else{
						// With no mapping and names pair, k and v, key name with value a<b becomes
						// <pair>, <k>name</k>, <v>a&lt;b</v>, </pair> on separate lines; a null
						// value leaves the v element empty.
						os.write(this.pairStartBytes);
						os.write(escapeXml(key).getBytes(this.encoding));
						os.write(this.nameValueSeparatorBytes);
						if(obj!=null){
							os.write(escapeXml(obj.toString()).getBytes(this.encoding));
						}
						os.write(this.pairEndBytes);
						if(formatOutput){
							os.write(lineSeparatorBytes);
						}
					}
					
				}
			}
			if (this.skipTag == false) {
				// The close tag is written only when the open tag was, since skipTag governs both.
				os.write(this.closeTagBytes);
				if (this.formatOutput) {
					os.write(lineSeparatorBytes);
				}
			}
			
		} catch (Exception e) {
			// Any failure is wrapped with the class and segment name, including I/O errors, casts
			// and the missing-default PeRuntimeException.
			throw new TransformException(this.getClass().getName()
					+ ".format error: " + this.getName(), e);
		}
	}

	/**
	 * Replaces the five XML special characters, e.g. a<b becomes a&lt;b.
	 */
	private static String escapeXml(String text) {
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '&': buf.append("&amp;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&apos;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	public Object parse(Object source, Map targetContext)
			throws TransformException {
		throw new TransformException(this.getClass().getName()
				+ ".parse unsupported method" + this.getName());
	}

	public void setOption(boolean flag) {
		this.optionEnabled = flag;
	}

	public String getTagName() {
		if (tagName != null) {
			return tagName;
		} else {
			return this.getName();
		}
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
		this.openTagBytes = new StringBuffer().append('<').append(tagName)
				.toString().getBytes();
		this.closeTagBytes = new StringBuffer().append("</").append(tagName)
				.append('>').toString().getBytes();
	}
	
	public void setName(String name) {
		super.setName(name);
		// Tag bytes follow the name only while no tag name is set, so setTagName wins in either
		// call order.
		if (this.tagName == null) {
			this.openTagBytes = new StringBuffer().append('<').append(name)
					.toString().getBytes();
			this.closeTagBytes = new StringBuffer().append("</").append(name)
					.append('>').toString().getBytes();
		}
	}

	/**
	 * @return Returns the formatOutput.
	 */
	public boolean isFormat() {
		return formatOutput;
	}

	/**
	 * @param formatOutput The formatOutput to set.
	 */
	public void setFormat(boolean formatOutput) {
		this.formatOutput = formatOutput;
	}

	/**
	 * @return Returns the xmlHead.
	 */
	public String getXmlHead() {
		return xmlHead;
	}
	/**
	 * @param xmlHead The xmlHead to set.
	 */
	public void setXmlHead(String xmlHead) {
		this.xmlHead = xmlHead;
		this.xmlHeadBytes=xmlHead.getBytes();
	}
	
	public void setXmlAttributes(String attrStr){
		Matcher m = attributePattern.matcher(attrStr);
		// Each call replaces earlier attributes; text without a name={expression} pair leaves an
		// empty map, so the open tag gets only a trailing space.
		this.attributes=new HashMap();
		while(m.find()){
			this.attributes.put(m.group(1).trim(),m.group(2).trim());
		}
		this.attributeExpr=new OgnlExpr();
	}

	public void setSkipBody(boolean skipBody) {
		this.skipBody = skipBody;
	}
	public void setMapping(String mapping) {
		this.mapping = mapping;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public void setFieldsList(String fieldsList) {
		// Splits on commas without trimming, so "a, b" yields the keys a and " b".
		this.fieldsList = Arrays.asList(fieldsList.split(","));
	}
	public void setSkipTag(boolean skipTag) {
		this.skipTag = skipTag;
	}
	public void setNameTagName(String nameTagName) {
		// Read only when the pair bytes are first built in format.
		this.nameTagName = nameTagName;
	}
	public void setPairTagName(String pairTagName) {
		this.pairTagName = pairTagName;
	}
	public void setValueTagName(String valueTagName) {
		this.valueTagName = valueTagName;
	}
}
