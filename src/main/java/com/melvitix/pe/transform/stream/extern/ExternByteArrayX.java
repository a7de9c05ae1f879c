/*
 * Encodes a byte array as a three-wide CounterUtil length followed by the raw bytes, and decodes
 * that layout back. Parse takes a stream or a byte[] and registers the new array with
 * AliasProcessor. The read must then return exactly the counted number of bytes.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * byte array extern
 * <br/>
 * format binary data whose bytes length less equal 16777215.
 *
 * @see {@link CounterUtil} about counter in {@link #format(Object, OutputStream)}.
 */
public class ExternByteArrayX extends TransformerElement implements Format2Extern {
    /**
     * This counter is shared by format and parse. The constructor fixes its width at 3, so both
     * sides agree on the prefix size.
     */
    private CounterUtil counter = new CounterUtil();

    public ExternByteArrayX() {
        counter.setWidth(3);
    }

    public Object format(Object data, Map context)
            throws TransformException {
        throw new PeRuntimeException("unsupported_method");
    }

    public void format(Object data, OutputStream out) throws TransformException {
        byte[] bytearr = (byte[]) data;
        // The cap 0xffffff is 16777215, the largest length the documented three-wide counter
        // carries. Longer arrays are rejected before anything is written.
        if (bytearr.length > 0xffffff) {
            throw new TransformException("extern.exceed_max_size", new Object[] {
                    "ByteArray", bytearr.length });
        }
        try {
        	// For example, a 10-byte array is written as the counter for 10, then the 10 bytes.
        	counter.format(out, bytearr.length);
            out.write(bytearr);
        } catch (Exception e) {
            throw new TransformException(getClass().getName()
                    + ".format error: ", e);
        }
    }

    public Object parse(Object in1, Map context) throws TransformException {
        // A raw byte[] input is wrapped so the same counter-then-payload layout is read from it.
        InputStream in = in1 instanceof InputStream
                                   ? (InputStream) in1
                                   : new ByteArrayInputStream(
                                           (byte[]) in1);
        int size = counter.parse(in);
        byte[] bytes = new byte[size];
        // The array is registered before it is filled, and that same instance is returned.
        AliasProcessor.register(bytes);
        try {
            int realLength = IOUtils.read(in, bytes);
            // A short read is an error. For example, a size of 10 with only 6 bytes left throws.
            if (realLength != size) {
                throw new TransformException(getClass().getName()
                        + ".parse size error, size:" + size);
            }
        } catch (IOException e) {
            throw new TransformException(getClass().getName() + ".parse error:", e);
        }
        return bytes;
    }

}
