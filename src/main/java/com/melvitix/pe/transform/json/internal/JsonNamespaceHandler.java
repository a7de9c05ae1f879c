/*
 * Builds the JSON output element that one configuration XML element describes, choosing the
 * element's class from its local name and then filling it from the element's attributes. Names it
 * does not recognise produce null.
 */
package com.melvitix.pe.transform.json.internal;

import com.melvitix.pe.transform.json.AbstractJsonElement;
import com.melvitix.pe.transform.json.JsonArray;
import com.melvitix.pe.transform.json.JsonBoolean;
import com.melvitix.pe.transform.json.JsonDate;
import com.melvitix.pe.transform.json.JsonInclude;
import com.melvitix.pe.transform.json.JsonNumber;
import com.melvitix.pe.transform.json.JsonObject;
import com.melvitix.pe.transform.json.JsonString;
import com.melvitix.pe.transformx.xml.NamespaceHandler;
import com.melvitix.pe.transformx.xml.TransformerUtils;
import com.melvitix.pe.util.config.Element;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonNamespaceHandler implements NamespaceHandler {
    private static final Log logger = LogFactory.getLog(JsonNamespaceHandler.class);
    /**
     * Local names that all map to JsonNumber. Matching through List.contains is exact and
     * case-sensitive.
     */
    private static List<String> numbers = Arrays.asList("Int", "Short", "Long", "Float", "Double",
            "BigDecimal", "BigInteger");

    public Element parse(org.w3c.dom.Element ele, String defaultEncoding) {
        AbstractJsonElement json = null;
        String name = ele.getLocalName();
        if (name.equals("String")) {
            json = new JsonString();
        } else if (numbers.contains(name)) {
            json = new JsonNumber();
        } else if (name.equals("Bool")) {
            json = new JsonBoolean();
        } else if (name.equals("Date")) {
            json = new JsonDate();
        } else if (name.equals("Include")) {
            json = new JsonInclude();
        } else if (name.equals("Object")) {
            json = new JsonObject();
        } else if (name.equals("Array")) {
            json = new JsonArray();
        }
        // Unrecognised names skip this setup and are returned as null. The trace line below still
        // runs for them and prints null.
        if (json != null) {
            TransformerUtils.setPropertiesFromElementAttrs(ele, json, defaultEncoding);
            // Runs after the attribute copy and before checkAttr, so checkAttr sees both. The tag
            // name is the only record of which numeric name built a JsonNumber.
            json.setTagName(name);
            json.checkAttr();
        }

        if(logger.isTraceEnabled()){
            logger.trace("loading:"+name +"===>" + json);
        }
        return json;
    }
}
