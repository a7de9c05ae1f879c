/*
 * Builds and reads a packet made of a header Segment and a body element picked at run time from an
 * Include. Format runs the optional format ObjectTransformer, formats the body picked with
 * formatPrefix, stores its byte length in the data map under nameOfBodyLength, then formats the
 * header so it can carry that length, and returns header bytes followed by body bytes. Parse reads
 * a header, picks the body with parsePrefix (or an error body when the header's return code does
 * not match) and combines header and body fields into one map. With eofCondition set, packets keep
 * being read from the same stream and merged until the condition is true.
 */
package com.melvitix.pe.transform.stream;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.object.ObjectTransformer;
import com.melvitix.pe.util.config.Include;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutboundPacket extends TransformerElement {
    /**
     * Header segment; formatted after the body and parsed first for each packet.
     */
    private Segment segment;

    /**
     * When set, the header value under this name is compared with valueOfReturnCode and a mismatch
     * switches parsing to errorInclude.
     */
    private String nameOfReturnCode;

    private String valueOfReturnCode;

    /**
     * Key under which the body's byte length is put into the data map before the header is
     * formatted.
     */
    private String nameOfBodyLength;

    private String formatPrefix = "format";

    private String parsePrefix = "parse";

    /**
     * The first Include child becomes include and each later one replaces errorInclude.
     */
    private boolean first = true;

    private Include include;

    private Include errorInclude;

    private ObjectTransformer objectTransformerF;

    private ObjectTransformer objectTransformerP;

    /**
     * Expression evaluated after each packet against that packet's header map and the merged
     * result; parsing stops once it is true, and when null only one packet is read.
     */
    private String eofCondition;

    /**
     * Keys whose List or Map values are combined across packets instead of replaced.
     */
    private String[] mergeFields;
    
    private Expr expr = new OgnlExpr();

    public void setMergeFields(String mergeFields)
    {
        // Example: "items,extra" gives the keys items and extra; spaces are not trimmed.
        this.mergeFields = mergeFields.split(",");
    }

    /**
     * @see com.melvitix.pe.transform.Transformer#format(java.lang.Object, java.util.Map)
     */
    public Object format(Object data, Map context) throws TransformException {
        // The transformer may replace data, which must be a Map afterwards.
        if (objectTransformerF != null)
            data = objectTransformerF.format(data, context);
        Transformer body = (Transformer) include.getElement(getFormatPrefix(),
                (Map) data);
        // The body is formatted first because the header needs its length: a 120-byte body puts
        // 120 into the data map, mutating the caller's map.
        byte[] bodyBytes = (byte[]) body.format(data, context);
        ((Map) data).put(getNameOfBodyLength(), Integer.valueOf(bodyBytes.length) );
        byte[] headBytes = (byte[]) segment.format(data, context);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(headBytes);
            out.write(bodyBytes);
            return out.toByteArray();
        } catch (Exception e) {
            throw new TransformException(getClass().getName()
                    + ".format error: " + getName(), e);
        }
    }

    /**
     * @see com.melvitix.pe.transform.Transformer#parse(java.lang.Object, java.util.Map)
     */
    public Object parse(Object input, Map context) throws TransformException {
        // Must be a stream, since successive packets are read from the same input.
        InputStream data = (InputStream) input;
        Map result = null;
        boolean b;
        do
        {
            Map headMap = (Map) segment.parse(data, context);

            // A null context is replaced by the first header map, so later lookups and copies have
            // a map to work on.
            if (context == null)
                context = headMap;

            if (getNameOfReturnCode() == null) {
                Transformer body = (Transformer) include.getElement(
                        getParsePrefix(), context);
                Map tranData;
                if (context != null) {
                    // In this branch the header values are copied into the caller's context
                    // itself, so the body can see them.
                    if (headMap != null)
                        context.putAll(headMap);
                    tranData = (Map) body.parse(data, context);
                } else {
                    tranData = (Map) body.parse(data, headMap);
                }
                // A null header map is only rejected after the body has been parsed.
                if (headMap == null)
                    throw new TransformException();
                headMap.putAll(tranData);
                if (objectTransformerP != null)
                    headMap = (Map) objectTransformerP.parse(headMap, context);
                
                // The first packet is copied into a new result map; later packets are merged into
                // it.
                if (result == null)
                {
                    result = new HashMap();
                    result.putAll(headMap);
                }
                else
                {
                    merge(result, headMap);
                }
            } else {
                String returnCode = (String) headMap.get(getNameOfReturnCode());

                // On a mismatched return code the error body is parsed and its map is returned at
                // once, ending the loop without the result gathered from earlier packets.
                if (!getValueOfReturnCode().equals(returnCode)) {
                    Transformer body = (Transformer) errorInclude.getElement(
                            getParsePrefix(), headMap);
                    Map map = new HashMap(context);
                    map.putAll(headMap);
                    Map tranData = (Map) body.parse(data, map);
                    headMap.putAll(tranData);
                    if (objectTransformerP != null)
                        headMap = (Map) objectTransformerP.parse(headMap,
                                context);
                    return headMap;

                }
                Transformer body = (Transformer) include.getElement(
                        getParsePrefix(), context);
                // A copy of the context plus the header is passed to the body, so the caller's
                // context is not changed in this branch.
                Map map = new HashMap(context);
                map.putAll(headMap);
                Map tranData = (Map) body.parse(data, map);
                headMap.putAll(tranData);
                if (objectTransformerP != null)
                    headMap = (Map) objectTransformerP.parse(headMap, context);
                
                if (result == null)
                {
                    result = new HashMap();
                    result.putAll(headMap);
                }
                else
                {
                    merge(result, headMap);
                }
            }
            if (eofCondition == null)
                return result;
            // The loop continues while the condition is false.
            b = (Boolean)expr.getValue(eofCondition, headMap, result);
        }while(!b);
        return result;
    }



    /**
     * Folds a later packet into result: for each merge key whose value in result is a List or Map,
     * the new value is appended to or put into that same collection and removed from headMap, so
     * the final putAll cannot overwrite it. Example: result items [a, b] and headMap items [c]
     * give [a, b, c]. A merge key whose existing value is of another type, or whose new value does
     * not match that type, throws.
     */
    private void merge(Map result, Map headMap) throws TransformException {
        // Merging requires mergeFields, so an eofCondition that lets a second packet through needs
        // them set.
        if (mergeFields==null)
            throw new TransformException("mergeFields_is_null", new Object[]{getName()});
        
        for (int j=0; j<mergeFields.length; j++)
        {
                
                Object oldObj = result.get(mergeFields[j]);
                if (oldObj != null)
                {
                    Object newObj = headMap.get(mergeFields[j]);
                    if (oldObj instanceof List)
                    {
                        if (newObj != null)
                        {
                            if (!(newObj instanceof List))
                            {
                                throw new TransformException("mergeField_type_mismatch", new Object[]{getName(), oldObj, newObj});
                            }
                            headMap.remove(mergeFields[j]);
                            ((List)oldObj).addAll((List)newObj);
                        }
                        else
                            headMap.remove(mergeFields[j]);
                    }
                    else if (oldObj instanceof Map)
                    {
                        if (newObj != null)
                        {
                            if (!(newObj instanceof Map))
                            {
                                throw new TransformException("mergeField_type_mismatch", new Object[]{getName(), oldObj, newObj});
                            }
                            headMap.remove(mergeFields[j]);
                            ((Map)oldObj).putAll((Map)newObj);
                        }
                        else
                            headMap.remove(mergeFields[j]);
                    }
                    else
                    {
                        throw new TransformException("mergeField_unsupported_type", new Object[]{getName(), oldObj, newObj});
                    }
                    
                }
            }
        // All remaining keys, including merge keys absent from result, overwrite earlier values.
        result.putAll(headMap);
    }

    /**
     * @see com.melvitix.pe.util.config.Element#addChild(java.lang.Object)
     */
    public void addChild(Object child) {
        // Children are routed by type; an ObjectTransformer named format or parse (case ignored)
        // sets one side, any other name sets both, and other child types are ignored.
        if (child instanceof Segment)
            segment = (Segment) child;
        else if (child instanceof Include) {
            if (first) {
                include = (Include) child;
                first = false;
            } else
                errorInclude = (Include) child;
        } else if (child instanceof ObjectTransformer) {
            String name = ((ObjectTransformer) child).getName();
            if (name.compareToIgnoreCase("format") == 0)
                objectTransformerF = (ObjectTransformer) child;
            else if (name.compareToIgnoreCase("parse") == 0)
                objectTransformerP = (ObjectTransformer) child;
            else
                objectTransformerF = objectTransformerP = (ObjectTransformer) child;
        }
    }

    /**
     * @see com.melvitix.pe.util.config.Element#getChildren()
     */
    public Object[] getChildren() {
        // Only the header segment is reported as a child.
        return new Object[] { segment };
    }

    /**
     * @return Returns the nameOfBodyLength.
     */
    public String getNameOfBodyLength() {
        return nameOfBodyLength;
    }

    /**
     * @param value The nameOfBodyLength to set.
     */
    public void setNameOfBodyLength(String value) {
        this.nameOfBodyLength = value;
    }
    /**
     * @return Returns the formatPrefix.
     */
    public String getFormatPrefix() {
        return formatPrefix;
    }

    /**
     * @return Returns the parsePrefix.
     */
    public String getParsePrefix() {
        return parsePrefix;
    }

    /**
     * @param value The formatPrefix to set.
     */
    public void setFormatPrefix(String value) {
        this.formatPrefix = value;
    }

    /**
     * @param value The parsePrefix to set.
     */
    public void setParsePrefix(String value) {
        this.parsePrefix = value;
    }

    /**
     * @return Returns the nameOfReturnCode.
     */
    public String getNameOfReturnCode() {
        return nameOfReturnCode;
    }

    /**
     * @param value The nameOfReturnCode to set.
     */
    public void setNameOfReturnCode(String value) {
        this.nameOfReturnCode = value;
    }

    /**
     * @return Returns the valueOfReturnCode.
     */
    public String getValueOfReturnCode() {
        return valueOfReturnCode;
    }

    /**
     * @param value The valueOfReturnCode to set.
     */
    public void setValueOfReturnCode(String value) {
        this.valueOfReturnCode = value;
    }

    public void setEofCondition(String eofCondition) {
        this.eofCondition = eofCondition;
    }
}
