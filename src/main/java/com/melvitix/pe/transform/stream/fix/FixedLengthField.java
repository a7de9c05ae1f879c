/*
 * Lays a value out in a byte array of exactly getRealLength bytes. The array is first filled with
 * a fill byte, then the input bytes are copied to its left or right end; input that is too long is
 * either rejected or cut one character at a time. parse returns byte arrays as they are, or reads
 * exactly that many bytes from a stream. The fill byte is worked out on the first format and
 * cached, so later changes to filling or encoding do not change it.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformRuntimeException;
import com.melvitix.pe.transform.stream.Field;

import java.io.InputStream;
import java.util.Map;

public class FixedLengthField extends Field {

    /**
     * When true, the value starts at byte 0 and the padding trails; when false, the value is
     * right-aligned and the padding leads.
     */
    private boolean leftJustified = true;

    /**
     * Null or empty means a NUL byte. A single character is encoded and its first byte is used, so
     * "0" is the digit character, not zero. Longer text is parsed by Integer.decode and keeps its
     * low 8 bits, so "32" and "0x20" both give 0x20.
     */
    private String filling;

    /* for performance */
    private boolean filled = false;
    /**
     * Holds a valid value only once filled is true.
     */
    private byte fillByte;

    /**
     * When true, an overlong value raises an error; when false, it is shortened to fit.
     */
    private boolean checkLength = true;

    private void applyFilling(byte[] b) {
        if (!filled) {
            if (filling == null || filling.length() == 0)
                fillByte = '\0';
            else
                try {
                    if (filling.length() == 1)
                        fillByte = filling.getBytes(getEncoding())[0];
                    else
                        fillByte = (byte) (Integer.decode(filling).intValue() & 0xff);
                } catch (Exception exception) {
                    throw new TransformRuntimeException(getClass().getName()
                            + ".initWithFilling error: " + getName(), exception);
                }
            filled = true;

        }

        // following code must run per invocation
        if (fillByte != 0) {
            for (int j = 0; j < b.length; j++) {
                b[j] = fillByte;
            }
        }
    }

    public Object format(Object value, Map param) throws TransformException {
        try {
            byte[] b1 = new byte[getRealLength()];
            applyFilling(b1);
            if (value == null) {
                // A null value yields a buffer that holds only fill bytes.
                return b1;
            } else if (value instanceof byte[]) {
                byte[] b = (byte[]) value;
                if (b.length > b1.length) {
                    // The exception carries the name, the value decoded as ISO-8859-1 and the real
                    // length, and the outer catch wraps it again.
                    if (checkLength)
                        throw new TransformException(getClass().getName()
                                + ".format:overflow" + getName(), new Object[]{
                                getName(), new String(b, "8859_1"),
                                new Integer(getRealLength())});
                    // drop characters until the value fits the field
                    String valueString = new String(b, getEncoding());
                    // Each pass drops one more trailing character from the original text and
                    // re-encodes it, so a multi-byte character is removed whole; "abcdef" into 4
                    // bytes gives "abcd".
                    if (leftJustified) {
                        int i = 1;
                        while (b.length > b1.length) {
                            b = valueString.substring(0,
                                    valueString.length() - i).getBytes(
                                    getEncoding());
                            i++;
                        }
                    } else {
                        // Right-justified values lose leading characters instead: "abcdef" into 4
                        // bytes gives "cdef".
                        int i = 1;
                        while (b.length > b1.length) {
                            b = valueString.substring(i).getBytes(getEncoding());
                            i++;
                        }
                    }
                }
                // For example "ab" into 5 bytes filled with '0' gives "ab000" left-justified and
                // "000ab" right-justified.
                if (leftJustified)
                    System.arraycopy(b, 0, b1, 0, b.length);
                else
                    System.arraycopy(b, 0, b1, getRealLength() - b.length,
                            b.length);
                return b1;
            } else {
                throw new TransformException(getClass().getName()
                        + ".format unsupported type: " + getName() + "Class: "
                        + value.getClass().getName());
            }
        } catch (Exception exception) {
            throw new TransformException(getClass().getName()
                    + ".format error: " + getName(), exception);
        }

    }

    public Object parse(Object value, Map param) throws TransformException {
        // A byte array is returned unchanged, whatever its length; only a stream is read to the
        // exact length.
        if (value instanceof byte[])
            return (byte[]) value;
        InputStream in = (InputStream) value;
        try {
            // From a stream, the field's real length is read in full.
            byte[] b = new byte[getRealLength()];
            IOUtils.readFull(in, b);
            return b;
        } catch (Exception exception) {
            throw new TransformException("FixedLengthField:" + getName(),
                    exception);
        }
    }

    /**
     * Gets the filling attribute of the FixedLengthField object
     *
     * @return The filling value
     */
    public String getFilling() {
        return filling;
    }

    /**
     * Sets the filling attribute of the FixedLengthField object
     *
     * @param filling The new filling value
     */
    public void setFilling(String filling) {
        this.filling = filling;
    }

    public boolean isLeftJustified() {
        return leftJustified;
    }

    /**
     * Sets the leftJustified attribute of the FixedLengthField object
     *
     * @param leftJustified The new leftJustified value
     */
    public void setLeftJustified(boolean leftJustified) {
        this.leftJustified = leftJustified;

    }

    /**
     * Sets the checkLength attribute of the FixedLengthField object
     *
     * @param checkLength The new checkLength value
     */
    public void setCheckLength(boolean checkLength) {
        this.checkLength = checkLength;

    }


}
