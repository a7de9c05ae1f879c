/*
 * Writes a Map as one XML element: an optional head line, then an open tag whose attributes come
 * from OGNL expressions, then one child element per key, then the close tag. Keys come from
 * fieldsList when it is set, otherwise from the map's own key set. When a mapping is configured,
 * each value goes to a MapNode child that may be another Segment, a TransformerElement or an
 * Include; otherwise each value becomes <key>escaped text</key>. setName or setTagName builds the
 * tag bytes, so one of them must run before format. parse always throws.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.transform.stream.Segment;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.util.config.Include;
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

public class AutoMappingXmlSegment extends Segment {
	private byte[] headBytes;

	private String tagName;

	private byte[] closeTagBytes;

	/**
	 * Holds '<' plus the tag name without the closing '>', so attribute text can be appended
	 * before the bracket is written.
	 */
	private byte[] openTagBytes;

	/**
	 * Maps each attribute name to its OGNL expression text and is filled by setXmlAttributes; null
	 * means the open tag has no attributes.
	 */
	private Map attributes;

	private Expr attributeExpr;

	/**
	 * With the default of true, a null object produces no output at all; false writes an empty
	 * element instead.
	 */
	private boolean optionEnabled =true;
	
	private String xmlHead;
	
	private boolean formatOutput=false;

	private boolean skipBody=false;
	private static final String lineSeparator="\r\n";
	private static final byte[] lineSeparatorBytes=lineSeparator.getBytes();
	/**
	 * Matches name={expression} pairs; "id={user.id} type={kind}" yields id mapped to user.id and
	 * type mapped to kind after trimming.
	 */
	private static Pattern attributePattern=Pattern.compile("([^={}]{1,})=\\{([^{}]{1,})\\}");
	private String mapping;
	/**
	 * Charset for body text and fallback key tags; the element's own tags, head and attributes use
	 * the platform default charset.
	 */
	private String encoding;
	private List fieldsList;
	/**
	 * When true, the head, open tag and close tag are all omitted and only the body is written.
	 */
	private boolean skipTag=false;
	
	public Object format(Object object, Map context) throws TransformException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		this.format(os, object, context);
		return os.toByteArray();
	}

	public void format(OutputStream os, Object object, Map context)
			throws TransformException {
		try {
			// A null object never reaches the body: it produces either nothing or an empty element
			// that carries only its attributes.
			if (object == null) {
				if (optionEnabled) {
					return;
				}
				if(this.skipTag){
					return;
				}
				if (headBytes != null) {
					os.write(headBytes);
					os.write(lineSeparatorBytes);
				}
				// Both branches write the same empty element; formatting only adds CRLF after the
				// open tag and after the close tag.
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
							// Expressions are evaluated on every call with the context and object
							// as root; a null result fails on toString and surfaces as a
							// TransformException.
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
			if (this.skipTag == false) {
				if (headBytes != null) {
					os.write(headBytes);
					os.write(lineSeparatorBytes);
				}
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
				if (this.formatOutput) {
					os.write(lineSeparatorBytes);
				}
			}
			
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
					// The object must be a Map here; any other type fails the cast and is rethrown
					// as a TransformException.
					iter=((Map)object).keySet().iterator();
				}
				
				for(;iter.hasNext();){
					String key=(String)iter.next();
					elementMap = (Map) object;
					obj = (Object) elementMap.get(key);
					
					StringBuffer closeTagBuf=null;
					//如果有mapNode,就使用mapNode的格式化.否则,直接序列化字段值
					//mapNode被没匹配上,就按默认序列化
					//最后还匹配不上,就抛运行时异常
					if(mapNode!=null){
						// Lookup tries the key first, then the value's class name (the text
						// default for a null value), then default; if all three fail, a
						// PeRuntimeException is thrown.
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
							StringBuffer openTagBuf=new StringBuffer("<");
							openTagBuf.append(key).append(">");
							os.write(openTagBuf.toString().getBytes(this.encoding));
							closeTagBuf=new StringBuffer();
							closeTagBuf.append("</").append(key).append(">");
						}
						if(child instanceof Format2Stream){
							//完全使用segment节点所定义的拓扑结构
							if(child instanceof Segment){
								// A Segment child given a null value formats the whole map
								// instead, while other Format2Stream children receive the null
								// value itself.
								if(obj==null){
									((Format2Stream) child).format(os,object, (Map) object);
								}	else{
									((Format2Stream) child).format(os, obj, (Map) object);
								}
							}else{						
								//可以自定义构建自己的根节点
								((Format2Stream) child).format(os, obj,(Map)object);
							}
						} else if (child instanceof TransformerElement) {
							byte[] result=(byte[])((TransformerElement) child)
									.format(obj, (Map) object);
							if(result!=null){
								os.write(result);
							}
						} else if (child instanceof Include) {
							// The Include resolves its fseg transformer; as with Segment children,
							// a null value is replaced by the whole map.
							Transformer targetTransformer = (Transformer) ((Include) child)
							.getElement("fseg", (Map) object);
							Object to=obj;
							if(to==null){
								to=object;
							}
							os.write((byte[])targetTransformer.format(to, context));
						}
						if(closeTagBuf!=null){
							os.write(closeTagBuf.toString().getBytes(this.encoding));
						}
						if(formatOutput){
							os.write(lineSeparatorBytes);
						}
					}else{
						// With no mapping, key name with value a&b becomes <name>a&amp;b</name>,
						// and a null value gives <name></name>.
						StringBuffer tagBuf=new StringBuffer("<");
						tagBuf.append(key).append(">");
						tagBuf.append((obj!=null?escapeXml(obj.toString()):""));
						tagBuf.append("</").append(key).append(">");
						os.write(tagBuf.toString().getBytes(encoding));
						if(formatOutput){
							os.write(lineSeparatorBytes);
						}
					}
				}
			}
			if (this.skipTag == false) {
				os.write(this.closeTagBytes);
				if (this.formatOutput) {
					os.write(lineSeparatorBytes);
				}
			}
		} catch (Exception e) {
			// Every failure is wrapped with the class and segment name, including I/O errors, bad
			// casts and the missing-default PeRuntimeException.
			throw new TransformException(this.getClass().getName()
					+ ".format error: " + this.getName(), e);
		}
	}

	/**
	 * Replaces the five XML special characters, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeXml(String text) {
		// A null text throws at its length call; any other text is copied one character at a time.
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
		// Overwrites any tag bytes that setName built, so an explicit tag name takes precedence.
		this.openTagBytes = new StringBuffer().append('<').append(tagName)
				.toString().getBytes();
		this.closeTagBytes = new StringBuffer().append("</").append(tagName)
				.append('>').toString().getBytes();
	}
	
	public void setName(String name) {
		super.setName(name);
		// Tag bytes follow the name only while no tag name is set, so setTagName wins whichever of
		// the two is called first.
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
		this.headBytes=xmlHead.getBytes();
	}
	
	public void setXmlAttributes(String attrStr){
		Matcher m = attributePattern.matcher(attrStr);
		// Each call replaces all earlier attributes; text with no name={expression} pair leaves an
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
}
