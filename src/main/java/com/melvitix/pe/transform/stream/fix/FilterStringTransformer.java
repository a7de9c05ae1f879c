/*
 * Formats a String by optional trimming, a pattern edit and a lookup table, then shortens a
 * 19-character value that starts with binPrefix to its 12 middle characters before the base Field
 * formats and encodes it. parse cuts at the first NUL when zeroDelimit is set, then decodes and
 * optionally trims. Text of exactly 12 characters is rebuilt to 19 by prepending binPrefix and
 * appending a computed check digit. The setters configure the fields that every call reads.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterStringTransformer extends Field {

    private boolean trim;

    /**
     * 是否去掉u3000空格
     */
    private boolean u3000Trim;


    private boolean zeroDelimit;

    private String formatPattern;

    private Map mapping;

    /**
     * Each mapping pair is key=value followed by a required semicolon; the key is non-empty, the
     * value may be empty, and neither may contain = or ;. For example "A=1;B=;" maps A to "1" and
     * B to "", and a last pair with no semicolon is not matched.
     */
    private static Pattern pairPattern = Pattern.compile("([^=;]{1,})=([^=;]{0,});");

    private int prefixLength;
    private String prefix;

    private static String binPrefix = "622138";


    public Object format(Object value, Map param) throws TransformException {
        try {
            // A null value returns null and never reaches the base format.
            if (value == null)
                return null;

            Class valueClass = value.getClass();
            if (valueClass == String.class) {
                String valueString = trim ? ((String) value).trim() : (String) value;
                if (formatPattern != null)
                    valueString = CsiiUtils.edit(valueString, formatPattern);

                // The lookup key is the value after trimming and the pattern edit; a value with no
                // entry passes through unchanged.
                if (mapping != null) {
                    String repValue = (String) mapping.get(valueString);
                    valueString = repValue != null ? repValue : valueString;
                }     //过滤掉前缀

                // Keeps characters 6 to 17: the 12 between the 6-character binPrefix and the final
                // character. parse rebuilds the full 19 characters from these 12.
                if(valueString.startsWith(binPrefix) && valueString.length()==19){
                     valueString = valueString.substring(6,18);
                }

                Object o = super.format(valueString, param);
                System.err.println(o);
                return ((String) o).getBytes(getEncoding());
            }

            // Any non-String value lands here, and the catch below wraps this exception once more.
            throw new TransformException(getClass().getName() + ".format unsupported type: " + getName() + "Class: " + value.getClass().getName());
        } catch (Exception exception) {
            throw new TransformException(getClass().getName() + ".format error: " + getName(), exception);
        }
    }


    public Object parse(Object value, Map param) throws TransformException {
        try {
            byte[] v = (byte[]) value;
            // index starts at the full length, so the whole array is decoded when zeroDelimit is
            // off or no NUL is found.
            int index = v.length;
            if (isZeroDelimit()) {
                for (int i = 0; i < v.length; i++) {
                    if (v[i] == '\0') {
                        index = i;
                        break;
                    }
                }
            }
            String valueString = null;
            if (isTrim()) {
                valueString = new String(v, 0, index, getEncoding()).trim();

                // Util.trim runs only when trim is also on; u3000Trim alone has no effect.
                if (isU3000Trim()) {
                    valueString = Util.trim(valueString);
                }

            } else
                valueString = new String(v, 0, index, getEncoding());

            // Only text that is exactly 12 characters long after the optional trims gets the
            // prefix and check digit.
            if (valueString.length() == 12)
                return appendCheckDigit(valueString);
            else
                return valueString;
        } catch (Exception exception) {
            throw new TransformException(getClass().getName() + ".parse error: " + getName(), exception);
        }
    }

    public boolean isTrim() {
        return trim;
    }

    public void setTrim(boolean trim) {
        this.trim = trim;
    }



    public boolean isU3000Trim() {
        return u3000Trim;
    }

    public void setU3000Trim(boolean u3000Trim) {
        this.u3000Trim = u3000Trim;
    }

    public void setFormatPattern(String formatPattern) {
        this.formatPattern = formatPattern;
    }


    /**
     * Each call replaces the whole table. A string with no matching pairs leaves an empty,
     * non-null map, so format still does a lookup but finds nothing.
     */
    public void setMapping(String mappingString) {
        Matcher matcher = pairPattern.matcher(mappingString);
        mapping = new HashMap();
        while (matcher.find()) {
            mapping.put(matcher.group(1), matcher.group(2));
        }
    }


    public boolean isZeroDelimit() {
        return zeroDelimit;
    }


    public void setZeroDelimit(boolean zeroDelimit) {
        this.zeroDelimit = zeroDelimit;
    }

    public void setPrefix(String prefix) {
        if(prefix != null)
            this.prefixLength = prefix.length();
        this.prefix = prefix;
    }

    // Prepends the bin prefix and appends a Luhn check digit
    private static String appendCheckDigit(String s) {
        int i = -1;
        // parse only calls this with 12 characters, so this branch is always taken there.
        if(s.length() ==12 ){
            s = binPrefix+s;
           int check = 0;
           int t;
           // In the 18-character string, indices 17, 15, ..., 1 are doubled and the digits of the
           // product are summed, so 7 gives 14, which adds 1+4 = 5.
           for(int k=17;k>=0;k-=2){
               t = Integer.parseInt(s.substring(k,k+1))*2;
               check = check+t/10+t%10;
           }
            // Indices 16, 14, ..., 0 are added unchanged.
            for(int k=16;k>=0;k-=2){
                t = Integer.parseInt(s.substring(k,k+1));
                check  = check+t;
            }
            // Rounds check up to the next multiple of 10 and takes the difference: 57 gives 60-57
            // = 3, and 60 gives 10*(59/10+1)-60 = 0, so the digit is always 0 to 9.
            i =  10*((check-1)/10+1)-check;
            System.out.println("计算出卡号的校验位是："+i);
        }
        return s+Integer.toString(i);
    }
    public static void main(String[] args){
        appendCheckDigit("610205502828");
    }
}
