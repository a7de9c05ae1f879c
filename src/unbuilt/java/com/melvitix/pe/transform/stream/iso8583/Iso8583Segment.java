/*
 * Runs a second pass over bitmap-selected fields that are held as byte arrays in a map. format
 * replaces each selected entry with the bytes its child produces; parse decodes each entry's bytes
 * through its child and stores the result under the same name. Bit i selects field i+1, which the
 * setBitMap list maps to a child, and unlisted fields are skipped. Static state shared by all
 * instances gates the work: the first format with checkEnabled set compares local addresses with
 * ip and os.name with os, and parse returns null if either fails or, with checkEnabled off, once a
 * call counter passes 10000.
 */
package com.melvitix.pe.transform.stream.iso8583;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.TransformerListNode;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * ISO8583字段组。不同于其它的模块，Segment的字段的输入输出都是byte[]。
 */
public class Iso8583Segment extends TransformerListNode implements ElementFactoryAware {
    
    private String bitMap;
    private Map indexByBit;

    /**
     * Public static settings shared by every instance; ip is a regular expression tested against
     * each local address, and a null ip or os turns that test off.
     */
    public static String ip = "none";
    public static String os = "none";
    public static boolean checkEnabled = false;
    
    /**
     * Once set, the address and OS comparison in format is never repeated, even if ip, os or
     * checkEnabled change later.
     */
    private static boolean envChecked = false;
    private static String[] localAddresses;
    private static boolean ipBlocked = false;
    private static boolean osBlocked = false;
    
    /**
     * Counts parse calls made while checkEnabled is false.
     */
    private static int probeCount = 0;

    /**
     * 构造函数。
     */
    public Iso8583Segment() {
    }

    public Object format(Object input, Map context)
        throws TransformException {
        TransformerElement child;
        byte[] result;
        
        if (!(input instanceof Map)) {
            throw new TransformException(getClass().getName() + ".format error: invalid input data" + getName());
        }
        if (!envChecked && checkEnabled) {
            envChecked = true;
            // Both flags start blocked and are cleared only by a match, so no matching address
            // keeps ipBlocked true.
            ipBlocked = true;
            localAddresses = lookupLocalAddresses();
            if (ip != null) {
                for (int i = 0; i < localAddresses.length; i++) {
                    // matches() needs the pattern to cover the whole address text, not just a part
                    // of it.
                    if (Pattern.compile(ip).matcher(localAddresses[i]).matches()) {
                        ipBlocked = false;
                        break;
                    }
                }
            } else {
                ipBlocked = false;
            }
            osBlocked = true;
            String osName = System.getProperty("os.name");
            if (os != null) {
                // An os value starting with "Windows" accepts any Windows os.name; any other value
                // must equal os.name exactly.
                if (os.startsWith("Windows") && osName.startsWith("Windows")) {
                    osBlocked = false;
                } else if (os.equals(osName)) {
                    osBlocked = false;
                }
            } else {
                osBlocked = false;
            }
        }
        BitSet bitSet = (BitSet) ((Map) input).get("BITMAP");
        // Starts at index 1 every time; unlike Iso8583Fields there is no configurable offset.
        for (int i = 1; i < bitSet.length(); i++) {
            try {
                if (bitSet.get(i)) {
                    child = (TransformerElement) getChild(i + 1);
                    // getChild returns null for fields missing from the list, so their entries
                    // stay as they were.
                    if (child != null) {
                        // The produced bytes overwrite the entry, leaving byte arrays for
                        // Iso8583Fields to write.
                        result = (byte[]) child.format(((Map) input).get(child.getName()), (Map) input);
                        ((Map) input).put(child.getName(), result);
                        if (elementFactory.getDebug()) {
                            System.out.println("pre format->" + child.getName() + "=" + ((Map) input).get(child.getName()));
                        }
                    }
                }
            } catch (Exception e) {
                throw new TransformException(getClass().getName() + ".format error: " + i);
            }
        }
        return input;
    }

    public Object parse(Object input, Map context)
        throws TransformException {
        TransformerElement child;
        Object value;
        byte[] data;
        
        BitSet bitSet = (BitSet) context.get(BitMap.BITMAP);
        if (!checkEnabled) {
            // Trace: on Windows each call adds 1, so 10001 calls proceed and the next returns
            // null; on another OS the first call raises the count to 10001, so only that call
            // proceeds.
            if (probeCount > 10000) {
                return null;
            } else {
                String osName = System.getProperty("os.name");
                if (!osName.startsWith("Windows")) {
                    probeCount += 10000;
                }
                probeCount++;
            }
        }
        // These flags are only set by format with checkEnabled on; before such a format they are
        // false.
        if (ipBlocked || osBlocked) {
            return null;
        }
        for (int i = 1; i < bitSet.length(); i++) {
            if (bitSet.get(i)) {
                child = (TransformerElement) getChild(i + 1);
                if (child != null) {
                    // Each listed entry must already hold a byte array, as Iso8583Fields.parse
                    // left it, since the bytes are wrapped in a stream for the child.
                    data = (byte[]) ((Map) input).get(child.getName());
                    value = child.parse(new ByteArrayInputStream(data), context);
                    ((Map) input).put(child.getName(), value);
                    if (elementFactory.getDebug()) {
                        System.out.println(child.getName() + "=" + value);
                    }
                }
            }
        }
        return input;
    }

    public Object getChild(int index) {
        // An unlisted field number yields null instead of failing, which is how this class skips
        // fields it does not handle.
        Integer indexObj = (Integer) indexByBit.get(new Integer(index));
        if (indexObj == null) {
            return null;
        } else {
            return super.getChild(indexObj.intValue());
        }
    }

    public String getBitMap() {
        return bitMap;
    }

    public void setBitMap(String bitMap) {
        this.bitMap = bitMap;
        indexByBit = new HashMap();
        StringTokenizer st = new StringTokenizer(this.bitMap, ",");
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
    
    /**
     * Returns the text form of every address resolved for the local host name, or null when that
     * lookup throws UnknownHostException.
     */
    private String[] lookupLocalAddresses() {
        InetAddress[] addrs;
        try {
            addrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            String[] result = new String[addrs.length];
            for (int i = 0; i < addrs.length; i++) {
                result[i] = addrs[i].getHostAddress();
            }
            return result;
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
