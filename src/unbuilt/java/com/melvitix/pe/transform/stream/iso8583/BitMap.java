/*
 * Converts an ISO 8583 bitmap between a BitSet and its byte form, where BitSet index i stands for
 * field i+1 and bits run from the most significant bit of each byte. format takes a BitSet or a
 * comma-separated list of field numbers, falling back to defaultValue, and writes 8 or 16 bytes,
 * or bits/8 bytes when setBits fixed the size. parse reads the same layout from a stream, using
 * the first bit to decide whether a second 64-bit map follows. The static helpers convert between
 * the field-number list and a BitSet.
 */
package com.melvitix.pe.transform.stream.iso8583;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.BitSet;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Bit Map（位图）。ISO8583的位图。
 */
public class BitMap extends TransformerElement {
    
    private String defaultValue;

    public BitMap() {
    }
    
    public static final String BITMAP = "BITMAP";

    public String getName() {
        return BITMAP;
    }
    
    /**
     * 0 means the size is chosen from the data; a positive value fixes the bit count and should be
     * a multiple of 8, since the byte count is bits >> 3.
     */
    private int bits = 0;

    public Object format(Object input, Map context)
        throws TransformException {
        if (input == null) {
            input = getDefaultValue();
            if (input == null) {
                // A null input with no default value is an error here, whereas getBitSet returns
                // null for the same case.
                throw new TransformException(getClass().getName() + getName() + "input data is null");
            }
        }
        if (input instanceof String) {
            input = string2Bitset((String) input);
        }
        if (input instanceof BitSet) {
            return bitSetToBytes((BitSet) input);
        } else {
            throw new TransformException(getClass().getName() + getName() + "Unsupported type");
        }
    }
    
    public BitSet getBitSet(Object input, Map context) {
        if (input == null) {
            input = getDefaultValue();
            if (input == null) {
                return null;
            }
        }
        if (input instanceof String) {
            input = string2Bitset((String) input);
        }
        if (input instanceof BitSet) {
            return (BitSet) input;
        } else {
            return null;
        }
    }

    public Object parse(Object input, Map context)
        throws TransformException {
        InputStream is = (InputStream) input;
        try {
            if (bits > 0) {
                // Fixed size: for example bits = 64 reads exactly 8 bytes and skips the
                // secondary-map test.
                byte[] buf = new byte[bits >> 3];
                new DataInputStream(is).readFully(buf);
                return bytesToBitSet(buf);
            }
            byte[] buf;
            // The first byte is read alone because its top bit decides the total length; the rest
            // go into positions 1 onward and the flag is stored at buf[0]. For example, flag 0x82
            // has 0x80 set, so 15 more bytes follow and 128 bits result.
            byte flag = (byte) is.read();
            // 首位为1表示带有第二位图
            if ((flag & 0x80) == 0x80) {
                buf = new byte[16];
                new DataInputStream(is).readFully(buf, 1, 15);
            } else {
                buf = new byte[8];
                new DataInputStream(is).readFully(buf, 1, 7);
            }
            buf[0] = flag;
            return bytesToBitSet(buf);
        } catch (Exception e) {
            throw new TransformException(getClass().getName() + getName(), e);
        }
    }

    private BitSet bytesToBitSet(byte[] value) {
        BitSet result;
        int bits = value.length * 8;
        result = new BitSet(bits);
        for (int i = 0; i < bits; i++) {
            // i >> 3 picks the byte and 0x80 >> (i % 8) the bit from the high end; for i = 9 that
            // is byte 1, mask 0x40.
            if ((value[i >> 3] & (0x80 >> (i % 8))) > 0) {
                result.set(i);
            }
        }
        return result;
    }
    
    public static BitSet string2Bitset(String string) {
        StringTokenizer st = new StringTokenizer(string, ",");
        BitSet bitSet = new BitSet();
        while (st.hasMoreElements()) {
            // Numbers are 1-based, so "3,11" sets indexes 2 and 10; a token of 0 makes set(-1)
            // throw, and a non-numeric token throws NumberFormatException.
            int value = Integer.parseInt(st.nextElement().toString());
            bitSet.set(value - 1);
        }
        return bitSet;
    }

    private byte[] bitSetToBytes(BitSet value) {
        byte[] result;
        int bits;
        if (this.bits > 0) {
            bits = this.bits;
        } else {
            // length() is the highest set index plus one, so any field above 64 switches to 128
            // bits; field 65 sets index 64, length 65, giving 128.
            bits = value.length() > 64 ? 128 : 64;
        }
        result = new byte[bits >> 3];
        for (int i = 0; i < bits; i++) {
            if (value.get(i)) {
                result[i >> 3] |= 0x80 >> (i % 8);
            }
        }
        // In automatic 128-bit mode, index 0 (field 1) is forced on to flag the secondary map,
        // whether or not the BitSet had it set.
        if (bits > 64 && this.bits == 0) {
            result[0] |= 0x80;
        }
        return result;
    }
    
    public static String bitSet2String(BitSet value) {
        // size() is the BitSet's allocated capacity rather than its highest set bit, capped at
        // 128; the output is the 1-based list string2Bitset reads, so indexes 2 and 10 give
        // "3,11".
        int bits = value.size() > 128 ? 128 : value.size();
        StringBuffer result = new StringBuffer(bits);
        boolean first = true;
        for (int i = 0; i < bits; i++) {
            if (value.get(i)) {
                if (first) {
                    first = false;
                } else {
                    result.append(',');
                }
                result.append(i + 1);
            }
        }

        return result.toString();
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
    
    public void setBits(int bits) {
        this.bits = bits;
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer("<bitMap");
        if (getName() != null) {
            buf.append(" defaultValue=\"").append(getDefaultValue()).append("\"");
        }
        buf.append("/>");
        return buf.toString();
    }
    
    public String[] getAttributes() {
        return new String[] {"defaultValue"};
    }

}
