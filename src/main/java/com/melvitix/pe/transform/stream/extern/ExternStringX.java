/*
 * Writes a string to a stream as a big-endian byte count, width bytes long, followed by the
 * string's bytes in the configured encoding, and parses the same layout back into a string. The
 * two directions agree only when width and encoding are the same on both sides; the map-based
 * format is unsupported.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class ExternStringX extends TransformerElement implements Format2Extern {
    private int width = 3;
    /**
     * The default names ISO-8859-1, so each character becomes exactly one byte.
     */
    private String encoding = "8859_1";
    public ExternStringX() {
        super();
    }

    public Object format(Object obj, Map outContext)  throws TransformException {
        throw new PeRuntimeException("unsupported_method");
    }

    public void format(Object obj, OutputStream out) throws TransformException {
        String str = (String)obj;
        try {
            byte[] bytes = str.getBytes(encoding);
            int realLength = bytes.length;
            // Rejects counts above 0xFFFFFF, the largest value three prefix bytes can hold.
            if(realLength>0xFFFFFF){
                throw new TransformException("extern.exceed_max_size",new Object[]{"String",realLength});
            }
            // Emits the count most significant byte first; for example, width 3 and length 300
            // give 0x00 0x01 0x2C.
            for (int i = 0; i < width; i++) {
                out.write((byte) ((realLength >> ((width - i - 1) * 8)) & 0xFF));
            }
            out.write(bytes);
        } catch (Exception e) {
            throw new TransformException(getClass().getName() + ".format error: ", e);
        }
    }

    public Object parse(Object in, Map inContext) throws TransformException {
        InputStream is = (InputStream)in;
        try {
            byte[] lengthBytes = new byte[width];
            IOUtils.readFull(is, lengthBytes);
            int realLength = 0;
            for (int i = 0; i < lengthBytes.length; i++) {
                // Rebuilds the count from the big-endian prefix; masking with 0xFF stops bytes
                // above 0x7F from sign-extending into negative values.
                realLength += ((int)(lengthBytes[i]) & 0xFF) << ((width - i - 1) * 8);
            }
            byte[] tmpBytes = new byte[realLength];
            IOUtils.readFull(is, tmpBytes);
            Object obj = new String(tmpBytes, encoding);
            AliasProcessor.register(obj);
            return obj;
        } catch (Exception e) {
            throw new TransformException(getClass().getName() + ".parse error: " + getName(), e);
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
