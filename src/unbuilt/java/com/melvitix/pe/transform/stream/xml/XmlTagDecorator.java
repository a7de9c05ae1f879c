/*
 * Wraps the output of a single child transformer element in an XML start tag and end tag. It can
 * add attributes whose values come from expressions evaluated against the context and the object
 * being formatted. The tag bytes are built lazily on the first format call, from tagName or else
 * the child's name, and are cached after that. A null object takes its own path: a Field child may
 * supply a default body, or, if the field is optional and has no default, the element is
 * suppressed. Only formatting is supported, and parse throws.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.transform.stream.Normalizable;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 标签的装饰器.
 *  1. 装饰标签
 *  2. 当子元素不满足format的时候退出format 
 */
public class XmlTagDecorator extends TransformerElement implements Format2Stream {
    /**
     * Cached on the first format call, so setting tagName or xmlAttributes afterwards does not
     * change the tags.
     */
    private byte[] endTagBytes;
    /**
     * Holds "<name>" when there are no attributes, or "<name" without the closing '>' so that the
     * attribute text and '>' can follow it.
     */
    private byte[] startTagBytes;
    private TransformerElement child;
    private String tagName;
    /**
     * Maps each attribute name to its expression text and is filled by setXmlAttributes; null
     * means the tag has no attributes.
     */
    private Map xmlAttributes;
    private Expr attributeExpr;
    /**
     * Matches name={expr} pairs. For "id={code} type={kind}" it yields id→code and type→kind, with
     * the leading space of " type" trimmed. Names and expressions may not contain braces, and
     * names may not contain '='.
     */
    private static Pattern attributePattern = Pattern.compile(
            "([^={}]{1,})=\\{([^{}]{1,})\\}");
    private boolean formatOutput = false;
    private boolean skipEmpty = false;
    private boolean skipBody = false;

    private static final String lineSeparator = "\r\n";
    private static final byte[] lineSeparatorBytes = lineSeparator.getBytes();

    public XmlTagDecorator() {
        super();
    }

    /**
     * Collects the streamed output into a byte array for callers that use the plain format
     * contract.
     */
    public Object format(Object obj, Map ctx) throws TransformException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        this.format(out, obj, ctx);
        return out.toByteArray();
    }

    public void format(OutputStream out, Object obj, Map ctx)
            throws TransformException {
        // Without a tagName the child's name is used, so in that case addChild must come before
        // the first format call.
        if (startTagBytes == null) {
            if (tagName != null) {
                if(xmlAttributes==null){
                    startTagBytes = new StringBuffer().append('<').append(
                            tagName).append('>').toString().getBytes();
                }else{
                    startTagBytes = new StringBuffer().append('<').append(
                    tagName).toString().getBytes();
                }
                endTagBytes = new StringBuffer().append("</").append(tagName)
                        .append('>').toString().getBytes();
            } else {
                if(xmlAttributes==null){
                    startTagBytes = new StringBuffer().append('<').append(
                            this.getName()).append('>').toString().getBytes();
                }else{
                    startTagBytes = new StringBuffer().append('<').append(
                    this.getName()).toString().getBytes(); 
                }
                endTagBytes = new StringBuffer().append("</").append(
                        this.getName()).append('>').toString().getBytes();
            }
        }
        try {
            // If the child is not a Field, the result is an empty element whose attributes are
            // evaluated against a null object. If the child is a Field, its default value and
            // option flag decide what is written.
            if (obj == null) {
                if (!(child instanceof Field)) {
                    out.write(startTagBytes);
                    if(xmlAttributes!=null){
                        StringBuffer attrBuffer = new StringBuffer();
                        Iterator i = xmlAttributes.entrySet().iterator();
                        while(i.hasNext()){
                            attrBuffer.append(' ');
                            Map.Entry entry = (Map.Entry) i.next();
                            attrBuffer.append((String)entry.getKey());
                            attrBuffer.append("=\"");
                            attrBuffer.append(XmlUtils.encode(attributeExpr.getValue((String)entry.getValue(),ctx,obj).toString()));
                            attrBuffer.append('"');
                        }
                        attrBuffer.append(' ');
                        out.write(attrBuffer.toString().getBytes());
                        out.write(62);//>
                    }
                    if (formatOutput) {
                        out.write(lineSeparatorBytes);
                    }
                    out.write(endTagBytes);
                    return;
                }
                Field field = (Field) child;
                // An optional Field without a default writes an empty element only when attributes
                // exist; otherwise it writes nothing at all.
                if (field.getDefaultValue() == null && field.isOption()) {
                    if(xmlAttributes!=null){
                        out.write(startTagBytes);
                        StringBuffer attrBuffer = new StringBuffer();
                        Iterator i = xmlAttributes.entrySet().iterator();
                        while(i.hasNext()){
                            attrBuffer.append(' ');
                            Map.Entry entry = (Map.Entry) i.next();
                            attrBuffer.append((String)entry.getKey());
                            attrBuffer.append("=\"");
                            attrBuffer.append(XmlUtils.encode(attributeExpr.getValue((String)entry.getValue(),ctx,obj).toString()));
                            attrBuffer.append((char)34);
                        }
                        attrBuffer.append(' ');
                        out.write(attrBuffer.toString().getBytes());
                        out.write('>');//>
                        out.write(endTagBytes);
                        if (formatOutput) {
                            out.write(lineSeparatorBytes);
                        }  
                    }
                    return;
                }
                out.write(startTagBytes);
                if(xmlAttributes!=null){
                    StringBuffer attrBuffer = new StringBuffer();
                    Iterator  i = xmlAttributes.entrySet().iterator();
                    while(i.hasNext()){
                        attrBuffer.append(' ');
                        Map.Entry entry = (Map.Entry) i.next();
                        attrBuffer.append((String)entry.getKey());
                        attrBuffer.append("=\"");
                        attrBuffer.append(XmlUtils.encode(attributeExpr.getValue((String)entry.getValue(),ctx,obj).toString()));
                        attrBuffer.append((char)34);
                    }
                    attrBuffer.append(' ');
                    out.write(attrBuffer.toString().getBytes());
                    out.write('>');//>
                }
                // The default value takes the place of the missing body unless skipBody is set.
                if (field.getDefaultValue() != null && !skipBody) {
                    out.write(field.getDefaultValue().getBytes());
                }
                out.write(endTagBytes);
                if (formatOutput) {
                    out.write(lineSeparatorBytes);
                }
                return;
            }

            // skipEmpty drops the whole element for a Field with no default when the value is
            // blank. The object must then be a String, or the cast fails and surfaces as a
            // TransformException.
            if (skipEmpty && child instanceof Field) {
                Field tmpf = (Field) child;
                if (tmpf.getDefaultValue() == null
                        && ((String) obj).trim().length() == 0) {
                    return;
                }
            }

            out.write(startTagBytes);
            // HashMap iteration gives no fixed attribute order. Each value is the expression
            // result from attributeExpr, converted with toString and passed through
            // XmlUtils.encode, so a null result fails the call. A space is written before the
            // closing '>'.
            if(xmlAttributes!=null){
                StringBuffer attrBuffer = new StringBuffer();
                Iterator i = xmlAttributes.entrySet().iterator();
                while(i.hasNext()){
                    attrBuffer.append(' ');
                    Map.Entry entry = (Map.Entry) i.next();
                    attrBuffer.append((String)entry.getKey());
                    attrBuffer.append("=\"");
                    attrBuffer.append(XmlUtils.encode(attributeExpr.getValue((String)entry.getValue(),ctx,obj).toString()));
                    attrBuffer.append((char)34);
                }
                attrBuffer.append(' ');
                out.write(attrBuffer.toString().getBytes());
                out.write('>');//>
            }
            // A streaming child writes straight into out. Any other child returns a byte array,
            // which is copied, and a null result writes no body.
            if (!skipBody) {
                if (child instanceof Format2Stream) {
                    ((Format2Stream) child).format(out, obj, ctx);
                } else {
                    byte[] data = (byte[]) child.format(obj, ctx);
                    if(data!=null){
                        out.write(data);
                    }
                }
            }
            out.write(endTagBytes);
            if (formatOutput) {
                out.write(lineSeparatorBytes);
            }
        } catch (Exception e) {
            throw new TransformException(new StringBuffer().append(
                    getClass().getName()).append(".format error: ").append(
                    getName()).toString(),e);
        }
    }

    public Object parse(Object obj, Map ctx) throws TransformException {
        throw new TransformException(new StringBuffer()
                .append(getClass().getName()).append( ".parse unsupported method")
                .append( getName()).toString());
    }

    /**
     * Only one child is kept, so a later call replaces it. A Normalizable child is switched to XML
     * mode.
     */
    public void addChild(Object obj) {
        this.child = (TransformerElement) obj;
        if(obj instanceof Normalizable){
            ((Normalizable)obj).setXml(true);
        }
    }

    public Object[] getChildren() {
        Object[] os = { child };
        return os;
    }

    /**
     * The element takes the child's name, so a child must be present before this is called.
     */
    public String getName() {
        return child.getName();
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setFormat(boolean formatOutput) {
        this.formatOutput = formatOutput;
    }

    public void setSkipEmpty(boolean skipEmpty) {
        this.skipEmpty = skipEmpty;
    }
    
    /**
     * Replaces any earlier attributes. Text with no name={expr} pairs gives an empty map, which
     * still makes the tag use the attribute form, producing "<name >".
     */
    public void setXmlAttributes(String attr){
        Matcher m = attributePattern.matcher(attr);
        xmlAttributes = new HashMap();
        while(m.find()){
            xmlAttributes.put(m.group(1).trim(),m.group(2).trim());
        }
        attributeExpr = new OgnlExpr();
    }
    public void setSkipBody(boolean skipBody){
        this.skipBody = skipBody;
    }
}
