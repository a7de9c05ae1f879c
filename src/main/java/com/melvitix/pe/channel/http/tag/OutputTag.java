/*
 * Prints a value through a character mask and HTML-escapes the result. An array value prints each
 * element followed by a line break tag, and a null value prints nothing. A format starting with
 * '^' is applied by the local edit method. Any other format is passed whole to CsiiUtils.edit.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.common.util.CsiiUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.util.ObjectUtils;
import org.springframework.web.util.HtmlUtils;

public class OutputTag extends TagSupport {


    @Override
    public int doEndTag() throws JspException {
        return Tag.EVAL_PAGE;
    }

    @Override
    public int doStartTag() throws JspException {
        Object valueValues = null;
        String nameSpace = null;
        boolean xhtml = TagUtil.getXHTMLFlag(pageContext);
        try {
            valueValues = getValue();
            // A null value writes nothing.
            if (valueValues == null) {
                return Tag.SKIP_BODY;
            }

            if (valueValues.getClass().isArray()) {
                // ObjectUtils.toObjectArray boxes primitive arrays, so int[] and similar are
                // handled like Object[].
                Object[] items = ObjectUtils.toObjectArray(valueValues);
                if (xhtml) {
                    for (int i = 0; i < items.length; i++) {
                        pageContext.getOut().print(format(items[i]));
                        pageContext.getOut().print("<br/>");
                    }
                } else {
                    for (int i = 0; i < items.length; i++) {
                        pageContext.getOut().print(format(items[i]));
                        pageContext.getOut().print("<BR>");
                    }
                }

            } else {
                pageContext.getOut().print(format(valueValues));
            }
        } catch (IOException ex) {
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }
        return SKIP_BODY;
    }

    private String format(Object value) {
        String valueString = value.toString();
        // The format must be set and non-empty, because its first character is read. Escaping
        // happens after editing, so mask literals such as '<' are escaped too.
        if (format.charAt(0) == '^') {
            return HtmlUtils.htmlEscape(edit(valueString, format.substring(1)));
        } else {
            return HtmlUtils.htmlEscape(CsiiUtils.edit(valueString, format));
        }

    }

    /**
     * Walks the format and input together. '9', 'z' and 'Z' copy a digit or put a space, and 'x'
     * or 'X' copy any character; each of these consumes one input character. Example:
     * edit("1234567890", "999-999") gives "123-456", because '-' is copied without consuming
     * input.
     */
    public static String edit(String inbuf, String format) {
        int j = 0;
        boolean nozero = false;
        int formatlen = format.length();
        int strlen = inbuf.length();
        StringBuffer strbuf = new StringBuffer(inbuf);
        StringBuffer destbuf = new StringBuffer();


        // The loop stops when either the format or the input runs out, so extra input is dropped
        // and trailing literals after the last input character are not emitted.
        for (int i = 0; i < formatlen && j < strlen; i++) {
            char tmpchar = strbuf.charAt(j);//取待转换字段中的一个char
            switch (format.charAt(i)) {
                case '9':// 数字位
                    if (tmpchar >= '0' && tmpchar <= '9') {
                        destbuf.append(tmpchar);
                    } else {
                        destbuf.append(' ');
                    }
                    j++;
                    break;
                case 'z':// 有数字显示数字,无数字显示' '
                case 'Z':
                    if (tmpchar >= '0' && tmpchar <= '9') {
                        destbuf.append(tmpchar);
                    } else {
                        destbuf.append(' ');
                    }
                    j++;
                    break;
                case 'x':// 原样显示字符
                case 'X':
                    destbuf.append(tmpchar);
                    j++;
                    break;
                // Mask characters consume an input character but print themselves. For example,
                // edit("1234", "99**") gives "12**".
                case '*':
                case '#':
                    destbuf.append(format.charAt(i));
                    j++;
                    break;
                // Literal characters are copied without advancing the input index.
                default:
                    destbuf.append(format.charAt(i));
                    break;
            }
        }
        return destbuf.toString();

    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }


    private Object value;
    private String format;

}
