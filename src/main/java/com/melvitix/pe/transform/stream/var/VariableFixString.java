/*
 * Variable-length string field whose parsed value is cut to at most getLength characters, while
 * formatting is inherited unchanged. Parsing first runs the inherited read and the
 * StringTransformer conversion, then keeps the right end, or the left end when left is set. Trim,
 * pattern and mapping settings pass straight through to that one StringTransformer.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.field.StringTransformer;
import com.melvitix.pe.util.config.ElementFactory;

import java.util.Map;

/**
 * 变长字段报文单元。
 * 
 * 该报文单元主要对应于变长的字符串，截取固定部分
 * 
 * @see VariableObject
 */
public class VariableFixString extends VariableObject {

    private StringTransformer string = new StringTransformer();

    private boolean left;

    public VariableFixString() {
        setField(string);
    }

    @Override
    public Object parse(Object in, Map context) throws TransformException {
        String tmpStr = (String) super.parse(in, context);
        if (tmpStr.length() <= getLength()) { // 如果本身小于取值长度，直接返回该值
            return tmpStr;
        }

        // For example, with length 4 the parsed "ABCDEF" becomes "CDEF" by default and "ABCD" when
        // left is set; left stays false unless setLeft is called.
        if (left) { // 从左边取字段
            return tmpStr.substring(0, getLength());
        } else { // 默认从右边取字段
            return tmpStr.substring(tmpStr.length() - getLength());
        }
    }

    public boolean isTrim() {
        return string.isTrim();
    }

    public void setTrim(boolean trim) {
        string.setTrim(trim);
    }

    public boolean isU3000Trim() {
        return string.isU3000Trim();
    }

    public void setU3000Trim(boolean u3000Trim) {
        string.setU3000Trim(u3000Trim);
    }

    public void setFormatPattern(String pattern) {
        string.setFormatPattern(pattern);
    }

    public void setMapping(String mapping) {
        string.setMapping(mapping);
    }

    public void setLeft(boolean left) {
        this.left = left;
    }

    @Override
    public void setElementFactory(ElementFactory ef) {
        super.setElementFactory(ef);
        // Passes the inherited elementFactory field, as it stands after the superclass setter
        // runs, on to the inner StringTransformer.
        string.setElementFactory(elementFactory);
    }

}
