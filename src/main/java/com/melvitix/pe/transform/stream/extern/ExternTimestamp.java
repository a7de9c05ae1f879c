/*
 * Writes a Timestamp as its toString text through the inherited string encoding, and reads it back
 * with Timestamp.valueOf, which accepts that same form.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.transform.TransformException;

import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Map;

/**
 * java.sql.Timestamp对象外部化。
 */
public class ExternTimestamp extends StringUtil {

    @Override
    public void format(Object in, OutputStream out)
        throws TransformException {
        super.format(in.toString(), out);
    }

    @Override
    public Object parse(Object in, Map context)
        throws TransformException {
        Timestamp result = null;
        result = Timestamp.valueOf(
                (String) super.parse(in, context));
        // Registered only after its string has been parsed.
        AliasProcessor.register(result);
        return result;
    }
}
