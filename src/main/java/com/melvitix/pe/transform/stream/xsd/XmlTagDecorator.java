/*
 * Wraps the output of one child element in an XML element and writes it to a stream. The first
 * format call builds the start and end tag bytes. The tag name defaults to the child's name, and
 * the namespace prefix comes from tagNS or from the nearest XmlNamespace ancestor. Static tags are
 * cached, while a prefix starting with '$' is evaluated as an expression on every call. Attribute
 * values are expressions evaluated against the context and data, then escaped. Null or blank data
 * follows rules that depend on whether the child is a Field, on its default value and on its
 * optional flag.
 */
package com.melvitix.pe.transform.stream.xsd;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.transform.stream.Normalizable;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlTagDecorator extends TransformerElement implements Format2Stream,XmlNamespace{

	/**
	 * Set once the static tag bytes are cached; after that, later changes to tagName or tagNS no
	 * longer alter the output.
	 */
	private boolean initFlag=false;
	
	private byte[] endXml;
	/**
	 * When attributes are configured, this start tag omits the closing '>', which format appends
	 * after the attributes.
	 */
	private byte[] beginXml;
	
	private TransformerElement child;
	private String tagNS;
	private String tagName;
	
	/**
	 * Maps attribute name to expression source and is filled only by setXmlAttributes; null means
	 * a plain start tag.
	 */
	private Map attributes;
	private Expr expr=new OgnlExpr();
	private  static Pattern pattern=Pattern.compile("([^={}]{1,})\\=\\{([^{}]{1,})\\}");//attribute syntax=metaUrl={$.meta.metaUrl:}
	
	private boolean format = false;
	private boolean skipEmpty = false;
	private boolean skipBody = false;
	
	private static final String NEWLINE="\r\n";
	private static final byte[] NEWLINEBYTES=NEWLINE.getBytes();
	
	/**
	 * Collects the streaming output in memory and returns it as a byte array.
	 */
	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		format(out,data,context);
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public void format(OutputStream out, Object data, Map context)
			throws TransformException {
		// These locals shadow the cached fields, so a per-call dynamic namespace never overwrites
		// them.
		byte[] beginXml=this.beginXml;
		byte[] endXml=this.endXml;
		//get xmlTag 
		if(!initFlag){
			if(tagName==null)tagName=getName();
			
			String tagNamespace=getTagNS();
			if(tagNamespace!=null&&tagNamespace.length()!=0){
				String dynamicTagNamespace=tagNamespace;//parse dynamic NS,for example: $.meta.targetNS
				if(tagNamespace.charAt(0)=='$'){
					// Drops the first two characters and the last one, so ${a.b} is evaluated as
					// a.b.
					String tagExpr=tagNamespace.substring(2,tagNamespace.length()-1);
					dynamicTagNamespace=expr.getValue(tagExpr, context, data).toString();
				}
				
				// Tag text is encoded with the platform default charset, as for every getBytes
				// call here.
				if(attributes==null) beginXml=new StringBuffer().append('<').append(dynamicTagNamespace).append(':').append(tagName).append('>').toString().getBytes();
				else beginXml=new StringBuffer().append('<').append(dynamicTagNamespace).append(':').append(tagName).toString().getBytes();
				
				endXml=new StringBuffer().append("</").append(dynamicTagNamespace).append(':').append(tagName).append('>').toString().getBytes();
			}else{
				if(attributes==null) beginXml=new StringBuffer().append('<').append(tagName).append('>').toString().getBytes();
				else beginXml=new StringBuffer().append('<').append(tagName).toString().getBytes();
				endXml=new StringBuffer().append("</").append(tagName).append('>').toString().getBytes();	
			}
			// A dynamic namespace is evaluated on every call, into locals only.
			if(tagNamespace==null||tagNamespace.length()==0||tagNamespace.charAt(0)!='$'){
				this.beginXml=beginXml;
				this.endXml=endXml;
				initFlag=true;
			}
		}
		
		try {
			if(data==null){
				if(child instanceof Field){
					Field field=(Field)child;
					// A Field with a default value, or one not marked optional, still gets an
					// element holding the default unless skipBody is set. An optional Field
					// without a default gets an empty element only when attributes exist;
					// otherwise nothing is written.
					if(field.getDefaultValue()!=null||!field.isOption()){//should process defaultvalue and nilable
						out.write(beginXml);
						
						//replace attribute expr to value	
						if(attributes!=null){
						StringBuffer sb=new StringBuffer();
						for(Iterator iter = attributes.entrySet().iterator(); iter.hasNext();){
							sb.append(' ');
							Map.Entry entry = (Map.Entry) iter.next();	
							sb.append((String)entry.getKey()).append("=\"").append(escapeAttribute(expr.getValue((String)entry.getValue(), context, data).toString())).append('\"');
						}
						// The trailing space means a tag t with attribute a=1 renders as <t a="1"
						// >.
						sb.append(' ');
						out.write(sb.toString().getBytes());	
						out.write('>');	
						}
										
						if(field.getDefaultValue()!=null&&!skipBody)out.write(field.getDefaultValue().getBytes());
						
						out.write(endXml);
						if(format)out.write(NEWLINEBYTES);
					}else if(attributes!=null){//when optional field and attribute is not null,progress attribute
						out.write(beginXml);
						
						//replace attribute expr to value	
						StringBuffer sb=new StringBuffer();
						for(Iterator iter = attributes.entrySet().iterator(); iter.hasNext();){
							sb.append(' ');
							Map.Entry entry = (Map.Entry) iter.next();	
							sb.append((String)entry.getKey()).append("=\"").append(escapeAttribute(expr.getValue((String)entry.getValue(), context, data).toString())).append('\"');
						}
						sb.append(' ');
						out.write(sb.toString().getBytes());	
						out.write('>');	
						out.write(endXml);
						if(format)out.write(NEWLINEBYTES);
					}//else when data is null and not set default value  then skip
				}else{//other element should process
					// Any non-Field child with null data yields an empty element; with format on,
					// the newline goes between the start and end tags rather than after them.
					out.write(beginXml);//normal progress
					
					//replace attribute expr to value	
					if(attributes!=null){
						StringBuffer sb=new StringBuffer();
						for(Iterator iter = attributes.entrySet().iterator(); iter.hasNext();){
							sb.append(' ');
							Map.Entry entry = (Map.Entry) iter.next();
						
							sb.append((String)entry.getKey()).append("=\"").append(escapeAttribute(expr.getValue((String)entry.getValue(), context, data).toString())).append('\"');
						}
						sb.append(' ');
						out.write(sb.toString().getBytes());	
						out.write('>');	
					}
					
					if(format)out.write(NEWLINEBYTES);
					out.write(endXml);
				}
				return;
			}

			// With skipEmpty, a Field without a default whose data is blank after trimming writes
			// nothing; data must be a String here, or the cast fails and is wrapped below.
			if(skipEmpty&&child instanceof Field){
				if(((Field)child).getDefaultValue()==null ){
					String value=(String)data;
					if(value.trim().length()==0)return;
				}
			}
							
			out.write(beginXml);
			
			//replace attribute expr to value	
			if(attributes!=null){
				StringBuffer sb=new StringBuffer();
				for(Iterator iter = attributes.entrySet().iterator(); iter.hasNext();){
					sb.append(' ');
					Map.Entry entry = (Map.Entry) iter.next();
					sb.append((String)entry.getKey()).append("=\"").append(escapeAttribute(expr.getValue((String)entry.getValue(), context, data).toString())).append('\"');
				}
				sb.append(' ');
				out.write(sb.toString().getBytes());	
				out.write('>');	
			}
			
			if(!skipBody){
				// Streaming children write straight to out; others must return a byte array or
				// null, and null adds no body.
				if(child instanceof Format2Stream){
					((Format2Stream)child).format(out, data, context);
				}else{
					byte[] result=(byte[])child.format(data, context);
					if(result!=null)out.write(result);
				}
			}
			out.write(endXml);	
			if(format)out.write(NEWLINEBYTES);
		}catch(Exception e){
			// Every failure, including a TransformException from the child, is rewrapped with this
			// element's name.
			throw new  TransformException(getClass().getName()+".format error: "+getName(),e);
		}
	}

	public Object parse(Object in, Map context) throws TransformException {
		throw new TransformException(getClass().getName()+".parse unsupported method"+getName());
	}

	/**
	 * Only one child is kept, so a second call replaces the first; Normalizable children are
	 * switched to XML mode.
	 */
	public void addChild(Object child) {
		this.child=(TransformerElement)child;
		if(child instanceof Normalizable)((Normalizable)child).setXml(true);
	}

	public Object[] getChildren() {
		return new Object[]{child};
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.util.config.Element#getName()
	 */
	public String getName() {
		// Delegates to the child, so addChild must have been called first.
		return child.getName();
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	
	public void setFormat(boolean format){
		this.format=format;
	}
	
	public void setSkipEmpty(boolean skipEmpty){
		this.skipEmpty=skipEmpty;
	}
	
	/**
	 * Each key={expr} match anywhere in the string becomes a trimmed entry; for a={x} b={y} the
	 * map holds a->x and b->y. A later duplicate key wins, and HashMap order decides attribute
	 * order. A string with no match still leaves an empty, non-null map, which gives a start tag
	 * like <t >.
	 */
	public void setXmlAttributes(String xmlAttributes){
		Matcher matcher=pattern.matcher(xmlAttributes);
		attributes=new HashMap();
		while(matcher.find()){
			attributes.put(matcher.group(1).trim(),matcher.group(2).trim());
		}
	}

	private static String escapeAttribute(String value){
		// Replaces the five XML special characters with entities; a"b becomes a&quot;b.
		StringBuffer sb=new StringBuffer(value.length());
		for(int i=0;i<value.length();i++){
			char c=value.charAt(i);
			switch(c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void setSkipBody(boolean skip) {
		skipBody=skip;		
	}
	
	public void setTagNS(String tagNS){
		this.tagNS=tagNS;
	}
	
	public String getTagNS(){
		// Walks up the parent chain to the first XmlNamespace and caches its value; when none
		// exists nothing is cached, and the walk repeats on each call.
		if(tagNS!=null)return tagNS;
		Element parent=getParent();
		while(parent!=null){
			if(parent instanceof XmlNamespace){
				tagNS=((XmlNamespace)parent).getTagNS();
				return tagNS;
			}
			parent=parent.getParent();
		}
		return null;
	}
}
