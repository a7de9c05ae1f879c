/*
 * Packs a child Field's digit text into packed decimal with two digits per byte, and unpacks such
 * bytes back into text for the child. format runs the child first, decodes the bytes it returns
 * with the child's encoding, then packs that text. parse reads the packed byte count from a
 * stream, unpacks it and re-encodes the digits for the child. The child comes in through addChild
 * and must be set before any other call, because every method reads it.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Format2Stream;
import com.melvitix.pe.transform.stream.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class BCDDecorator extends TransformerElement implements Format2Stream {

    Field field;

    public Object format(Object value, Map param) throws TransformException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        format(bo, value, param);
        return bo.toByteArray();
    }

    public void format(OutputStream out, Object value, Map param) throws TransformException {
        try {
            Object obj= field.format(value, param);
            // The child's format result is cast to byte[], so the child must return bytes; any
            // other type fails the cast and is rethrown as a TransformException.
            String realValue = new String((byte[])obj, field.getEncoding());
            out.write(Util.packDecimal(realValue));
        } catch (Exception e) {
            throw new TransformException(getClass().getName() + ".format error: " + field.getName(), e);
        }
    }

    public Object parse(Object value, Map param) throws TransformException {
        // The cast comes before the try, so a value that is not an InputStream throws
        // ClassCastException rather than TransformException.
        InputStream in = (InputStream) value;
        try {
            byte[] lv = new byte[getRealLength()];
            IOUtils.readFull(in, lv);
            String v = Util.unPackDecimal(lv);
            return field.parse(v.getBytes(field.getEncoding()), param);
        } catch (Exception e) {
            throw new TransformException(getClass().getName() + ".parse error: " + getName(), e);
        }
    }


    public void addChild(Object child) {
        field = (Field) child;
    }


    public Object[] getChildren() {
        return new Object[]{field};
    }


    public String getName() {
        return field.getName();
    }


    /**
     * Packed BCD holds two digits per byte.
     *
     * @return The realLength value
     */
    public int getRealLength() {
        // Rounds up so an odd digit count still fits: a child real length of 5 gives (5+1)/2 = 3
        // bytes, and 6 also gives 3.
        return (field.getRealLength() + 1) / 2;
    }
}
