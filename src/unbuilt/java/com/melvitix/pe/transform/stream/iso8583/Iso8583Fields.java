/*
 * Writes and reads the ISO 8583 data fields selected by a bitmap. The BitSet is taken under
 * BitMap.BITMAP from the input map for format and from the context for parse. Each set bit i from
 * beginOffset upward stands for field i+1, which indexByBit, built by setBitMap, maps to a child
 * position. format concatenates the bytes each child makes from the map entry under its name;
 * parse lets each child read in turn from the shared stream and stores the result in the context
 * under its name. setBitMap must run before either call, since getChild relies on indexByBit.
 */
package com.melvitix.pe.transform.stream.iso8583;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.TransformerListNode;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * ISO8583字段组。
 */
public class Iso8583Fields extends TransformerListNode implements ElementFactoryAware {
    
    private String bitMap;
    private Map indexByBit;
    
    /**
     * The default of 1 skips index 0, the bit BitMap.format sets to flag a 128-bit map.
     */
    private int beginOffset = 1;

    /**
     * 构造函数。
     */
    public Iso8583Fields() {
    }

    public Object format(Object input, Map context)
        throws TransformException {
        byte[] result;
        TransformerElement child;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (!(input instanceof Map)) {
            throw new TransformException(getClass().getName() + ".format error: invalid input data" + getName());
        }
        BitSet bitSet = (BitSet) ((Map) input).get(BitMap.BITMAP);
        for (int i = beginOffset; i < bitSet.length(); i++) {
            try {
                if (bitSet.get(i)) {
                	// A set bit whose field number is not in the setBitMap list makes getChild
                	// fail; that failure, like any child error, is turned into a
                	// TransformException carrying the bit index i.
                	child = (TransformerElement) getChild(i + 1);
                    result = (byte[]) child.format(((Map) input).get(child.getName()), (Map) input);
                    baos.write(result);
                    if (elementFactory.getDebug()) {
                        System.out.println("format->" + child.getName() + "=" + ((Map) input).get(child.getName()));
                    }
                }
            } catch (Exception e) {
                throw new TransformException(getClass().getName() + ".format error: " + i);
            }
        }
        return baos.toByteArray();
    }

    public Object parse(Object input, Map context)
        throws TransformException {
        Object value;
        TransformerElement child;
        
        InputStream is = (InputStream) input;
        BitSet bitSet = (BitSet) context.get(BitMap.BITMAP);
        for (int i = beginOffset; i < bitSet.length(); i++) {
            if (bitSet.get(i)) {
                // No catch here, so an unlisted field or child error propagates as is; children
                // must read in ascending bit order because they consume one stream.
                child = (TransformerElement) getChild(i + 1);
                value = child.parse(is, context);
                context.put(child.getName(), value);
                if (elementFactory.getDebug()) {
                    System.out.println(child.getName() + "=" + value);
                }
            }
        }
        return context;
    }

    public Object getChild(int index) {
        // Translates a field number into the child position recorded by setBitMap before
        // delegating to the list.
        return super.getChild(((Integer) indexByBit.get(new Integer(index))).intValue());
    }

    public String getBitMap() {
        return bitMap;
    }

    public void setBitMap(String bitMap) {
        this.bitMap = bitMap;
        indexByBit = new HashMap();
        StringTokenizer st = new StringTokenizer(this.bitMap, ",");
        // Positions follow token order: "2,3,4" maps field 2 to child 0, 3 to 1 and 4 to 2, so the
        // list must match the child order; a repeated number keeps its later position.
        int i = 0;
        while (st.hasMoreElements()) {
            int key = Integer.parseInt((String) st.nextElement());
            indexByBit.put(new Integer(key), new Integer(i));
            i++;
        }
    }
    
    private ElementFactory elementFactory;
    
    public void setElementFactory(ElementFactory elementFactory) {
        this.elementFactory = elementFactory;
    }
    
    public void setBeginOffset(int beginOffset) {
        this.beginOffset = beginOffset;
    }

}
