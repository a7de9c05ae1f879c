/*
 * Wraps a child's output in a <data name="..."> element holding a <struct>, an <array> or a
 * <field> element chosen by type. The opening and closing bytes are built on the first format call
 * and cached, so type, length, scale, tagName and format should be set before then; type must be
 * non-null. For example, name amt, type string, length 0 with a Field child of real length 10 and
 * scale 0 give <data name="amt"><field type="string" length="10" scale="0">, the child output,
 * then </field></data>. skipBody keeps the tags but drops child output and default values.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Amount;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.transform.stream.Normalizable;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 输出&lt;data name="..."&gt;标签，内含struct、array或field<br/>
 * @see Field
 */
@SuppressWarnings("rawtypes")
public class XmlFieldDecorator extends TransformerElement implements Format2Stream {
	private TransformerElement child;
	private String tagName;
	private boolean format = false;
	private boolean skipEmpty = false;
	private boolean skipBody = false;
	private static final String NEWLINE = "\r\n"; 
	private static final byte[] NEWLINEBYTES = NEWLINE.getBytes();
	private String type;
	
    /**
     * 字段类型
     */
    public String getType() {
		return type;
	}
    
	public void setType(String type) {
		this.type = type;
	}

	private byte[] endXml;
	private byte[] beginXml;
	/**
	 * Zero means take the Field child's real length, so a field type with length 0 needs a Field
	 * child.
	 */
	private int length;
	private int scale;
	

	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}

	public int getScale() {
		return scale;
	}
	public void setScale(int scale) {
		this.scale = scale;
	}
	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, data, context);
		return out.toByteArray();
	}
	
	public void format(OutputStream out, Object data, Map context) throws TransformException {
		if(beginXml == null) {
			// The Amount decimal is stored back into scale, so getScale reports it after the first
			// format.
			if(scale == 0 && child instanceof Amount) {
				scale = ((Amount)child).getDecimal();
			}
			String name = tagName != null?tagName:getName();
			StringBuffer bsb = new StringBuffer()
		    .append("<data name=\"").append(name).append("\">")
		    .append(format?NEWLINE:"");
			StringBuffer esb = new StringBuffer();
			if(type.equals("struct")) {
				bsb.append("<struct>").append(format?"\r\n":"");
				esb.append("</struct>");
			} else if(type.equals("array")) {
				bsb.append("<array>").append(format?"\r\n":"");
				esb.append("</array>");
			} else {
				bsb.append("<field type=\"")
		    	.append(type)
		    	.append("\" length=\"").append(length==0?((Field)child).getRealLength():length)
		    	.append("\" scale=\"").append(scale)
		    	.append("\">");
				esb.append("</field>");
		 	} 
		
			beginXml = bsb.toString().getBytes();
			// With format on, a CRLF goes between the inner closing tag and </data>.
			endXml = esb.append(format?"\r\n":"")
			.append("</data>").toString().getBytes();
		}
		try {
			if(data == null) {
				// A non-Field child gets an empty element, with an extra CRLF between the tags
				// when format is on.
				if(!(child instanceof Field)) {
					out.write(beginXml);
					if(format) out.write(NEWLINEBYTES);
					out.write(endXml);
				} else {
					Field field = (Field)child;
					// With skipEmpty set, an optional Field without a default is omitted entirely.
					if(skipEmpty && field.getDefaultValue() == null && field.isOption()) return;
					out.write(beginXml);
					if(field.getDefaultValue() != null && !skipBody) {
						out.write(field.getDefaultValue().getBytes());
					}
					out.write(endXml);
					if(format) out.write(NEWLINEBYTES);
				}
				return;
			}
			// Here data must be a String; whitespace-only data writes nothing.
			if(skipEmpty && (child instanceof Field) && ((Field)child).getDefaultValue() == null) {
				String value = (String)data;
				if(value.trim().length() == 0) return;
			}
			out.write(beginXml);
			if(!skipBody) {
			
			if(child instanceof Format2Stream){
				((Format2Stream)child).format(out, data, context);
			} else {
				byte[] result = (byte[])child.format(data, context);
				// A null result leaves the element body empty.
				if(result != null) out.write(result);
			}
			
			}
			out.write(endXml);
			if(format) out.write(NEWLINEBYTES);
		} catch (Exception e) {
            throw new TransformException(getClass().getName() + ".format error: " + getName(),e);
		}
	}

	/**
	 * 直接抛异常
	 */
	public Object parse(Object in, Map context) throws TransformException {
		throw new TransformException(getClass().getName()+".parse unsupported method"+getName());
	}

	public void addChild(Object child) {
		this.child = (TransformerElement)child;
		if(child instanceof Normalizable) {
			((Normalizable)child).setXml(true);
		}
	}
	
	public Object[] getChildren(){
		return new Object[]{child};
	}

	public String getName() {
		return child.getName();
	}
	
	public String getTagName() {
		return tagName;
	}
	
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	public void setFormat(boolean format){
		this.format = format;
	}
	
	public void setSkipEmpty(boolean skipEmpty) {
		this.skipEmpty = skipEmpty;
	}
	
	public void setSkipBody(boolean skip) {
		skipBody = skip;
	}
}
