/*
 * Turns a String or a brace-wrapped list into an array-typed value: the inherited convert calls
 * internalConvert, which splits text into string tokens and hands the resulting String array to a
 * subclass.
 */
package com.melvitix.pe.validation.convert;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 将String类型转换为相应类型的数组
 */
public abstract class AbstractArrayConverter extends AbstractConverter {

    /**
     * Strips one pair of outer braces, then tokenizes with commas and whitespace as separators, so
     * "{a, b c}" yields ["a", "b", "c"].
     */
    protected List parseElements(String value) throws ConversionException {
        if (value == null)
            throw new NullPointerException();
        String ss = value.trim();
        if (ss.startsWith("{") && ss.endsWith("}")) {
            ss = ss.substring(1, ss.length() - 1);
        }
        try {
            StreamTokenizer st = new StreamTokenizer(new StringReader(ss));
            st.whitespaceChars(',', ',');
            // Clearing and then re-adding digits, dot and minus as word characters turns off
            // numeric parsing, so "-1.5" stays a string token.
            st.ordinaryChars('0', '9');
            st.ordinaryChars('.', '.');
            st.ordinaryChars('-', '-');
            st.wordChars('0', '9');
            st.wordChars('.', '.');
            st.wordChars('-', '-');
            List list = new ArrayList();
            // The loop stops at the first negative token type other than a word; afterwards only
            // end of input is accepted, anything else fails.
            for (int token = st.nextToken(); token == StreamTokenizer.TT_WORD
                    || token > 0; token = st.nextToken()) {
                list.add(st.sval);
            }

            if (st.ttype == StreamTokenizer.TT_EOF)
                return list;
            else
                throw new ConversionException(
                        "Encountered token of type ", new Object[] { new Integer(
                                st.ttype) });
        } catch (IOException ioe) {
            throw new ConversionException("pe.core.fail_to_parseElements", ioe);
        }
    }

    /**
     * A String[] is passed straight through; anything else is rendered with toString and split, so
     * "{1,2}" becomes {"1","2"}.
     */
    protected Object internalConvert(Object value) throws Exception {
        if (value instanceof String[]) {
            return internalConvert((String[]) value);
        } else {
            List list = parseElements(value.toString());
            return internalConvert((String[]) list.toArray(new String[list
                    .size()]));
        }
    }

    protected abstract Object internalConvert(String values[]) throws Exception;
}
