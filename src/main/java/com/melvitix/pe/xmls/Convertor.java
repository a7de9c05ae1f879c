package com.melvitix.pe.xmls;

import com.melvitix.pe.transform.stream.xml.XmlUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes data as XML: a map as &lt;map&gt; of &lt;entry key=".."&gt;, a collection or array as
 * &lt;list&gt; of &lt;item&gt;, anything else as its escaped text; null entries stay empty.
 */
public class Convertor {

    public static String toXML(Map data) {
        StringBuffer sb = new StringBuffer();
        append(sb, data);
        return sb.toString();
    }

    private static void append(StringBuffer sb, Object value) {
        if (value instanceof Map) {
            sb.append("<map>");
            for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                sb.append("<entry key=\"").append(XmlUtils.encode(String.valueOf(e.getKey()))).append("\">");
                append(sb, e.getValue());
                sb.append("</entry>");
            }
            sb.append("</map>");
        } else if (value instanceof Collection || value instanceof Object[]) {
            Iterator it = value instanceof Collection ? ((Collection) value).iterator()
                    : java.util.Arrays.asList((Object[]) value).iterator();
            sb.append("<list>");
            while (it.hasNext()) {
                sb.append("<item>");
                append(sb, it.next());
                sb.append("</item>");
            }
            sb.append("</list>");
        } else if (value != null) {
            sb.append(XmlUtils.encode(value.toString()));
        }
    }
}
