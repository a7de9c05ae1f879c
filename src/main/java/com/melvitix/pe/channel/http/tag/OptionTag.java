/*
 * Renders one HTML option element per entry of a List, reading each entry's display text and
 * submitted value from Map keys, bean properties or the entry itself. Display text and value can
 * each combine several comma-separated properties, joined by a delimiter. Each part can be
 * translated through the page's resource bundle using a prefix. An optional OGNL condition filters
 * entries before rendering. An option is marked selected when its key, built from the first
 * optionKeyCount value parts, matches the current value or any element of it when that value is an
 * array or List.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class OptionTag extends TagSupport {


    @Override
    public int doEndTag() throws JspException {
        return Tag.EVAL_PAGE;

    }

    /**
     * All output is written here in a single pass, and SKIP_BODY is returned, so nested body
     * content is never evaluated.
     */
    @Override
    public int doStartTag() throws JspException {
        Object fieldValues = null;
        boolean selectedFlag = false;
        // This flag picks between the lowercase option markup with selected="selected" and the
        // uppercase OPTION markup with a bare selected keyword at the end of the loop.
        boolean xhtml = TagUtil.getXHTMLFlag(pageContext);
        // The current value is read once and compared against every entry's itemValue further
        // down.
        fieldValues = getCurrentValue();
        // The items attribute must be a List because of this cast; a null list writes nothing at
        // all.
        List items = (List) getItems();
        if (items == null) {
            return SKIP_BODY;
        }
        try {
            // The bundle is fetched once for all entries, and every prefix translation below goes
            // through it.
            LocalizationContext lc = TagUtil.getLocalizationContext(pageContext);
            ResourceBundle bundle = lc.getResourceBundle();

            for (Iterator it = items.iterator(); it.hasNext(); ) {
                Object item = it.next();
                String optionName = null;
                String optionValue = null;
                // itemValue is the key used for the selected check, while optionValue is written
                // to the value attribute. They differ only when optionKeyCount is smaller than the
                // number of value properties, or when valuePrefix translates a simple value.
                String itemValue = null;

                // 当设置有condition时，只处理符合条件的Item
                if (condition != null) {
                    // 使用OgnlExpr计算condition
                    Expr expr = new OgnlExpr();
                    // The cast unboxes the result, so the condition must evaluate to a Boolean.
                    // Entries for which it is false are skipped completely: they are not rendered
                    // and never take part in the selection match.
                    boolean b = (boolean) expr.getValue(condition, null, item);
                    if (!b) {
                        continue;
                    }
                }
                if (item instanceof Map) {

                    // A name without commas splits into a one-element array and takes the
                    // single-property path.
                    String[] names = pattern.split(getOptionName());

                    if (names.length == 1) {
                        // Because of String.valueOf, a missing key becomes the text "null", so
                        // tmpObject is never null in this branch.
                        optionName = String.valueOf(((Map) item).get(getOptionName()));
                        String prefix = null;
                        if (getConstantPrefix() != null) {
                            prefix = getConstantPrefix();
                        }
                        StringBuilder sb = new StringBuilder();
                        Object tmpObject = optionName;

                        // Translation works by key: prefix "acctType" and value "01" look up
                        // bundle key "acctType.01". If the key is absent, getString throws, and
                        // the empty catch keeps the raw value.
                        if (tmpObject != null && prefix != null && prefix.length() > 0) {
                            // 默认系统中的key格式为：prefix点分隔后的值这样的形式。
                            try {
                                tmpObject = bundle
                                        .getString(prefix
                                                + "."
                                                + tmpObject.toString());
                            } catch (Exception e1) {
                            }
                        }
                        sb.append(tmpObject);
                        optionName = sb.toString();

                    } else {
                        // Prefixes line up with names by position. With names "code,name", prefix
                        // "status" translates only the code. Prefix ",status" splits to ["",
                        // "status"], so only the name is translated, because empty positions are
                        // skipped.
                        String[] prefix = null;

                        if (getConstantPrefix() != null) {
                            prefix = pattern.split(getConstantPrefix());
                        }
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < names.length; i++) {
                            if (i != 0) {
                                // The delimiter goes only between parts. For example, "01" and
                                // "Savings" with the default "/" give "01/Savings".
                                sb.append(delimeter);
                            }

                            // This is a plain key lookup. A null value is not translated and is
                            // appended by StringBuilder as "null".
                            Object tmpObject = ((Map) item).get(names[i]);

                            if (tmpObject != null
                                    && prefix != null
                                    && i < prefix.length
                                    && prefix[i] != null
                                    && prefix[i].length() > 0) {
                                // 默认系统中的key格式为：prefix点分隔后的值这样的形式。
                                try {
                                    tmpObject = bundle
                                            .getString(prefix[i]
                                                    + "."
                                                    + tmpObject.toString());
                                } catch (Exception e1) {
                                }
                            }
                            sb.append(tmpObject);
                        }
                        optionName = sb.toString();
                    }

                    // 对value进行同样处理
                    String[] values = pattern.split(getOptionValue());
                    if (values.length == 1) {
                        // With a single value property, itemValue equals optionValue, and
                        // optionKeyCount is not consulted.
                        optionValue = String.valueOf(((Map) item).get(getOptionValue()));
                        itemValue = optionValue;
                    } else {
                        String[] prefix = null;
                        if (valuePrefix != null) {
                            prefix = pattern.split(valuePrefix);
                        }
                        // A key made of more parts than there are value properties cannot be
                        // built. The PeRuntimeException is not caught in this method and
                        // propagates out of doStartTag.
                        if (optionKeyCount > values.length) {
                            throw new PeRuntimeException("ibs.http.invalid_optionKeyCount",
                                    new Object[]{optionKeyCount, values.length});
                        }
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < values.length; i++) {
                            if (i != 0) {
                                sb.append(valueDelimeter);
                            }

                            Object tmpObject = ((Map) item).get(values[i]);

                            if (tmpObject != null
                                    && prefix != null
                                    && i < prefix.length
                                    && prefix[i] != null
                                    && prefix[i].length() > 0) {
                                // 默认系统中的key格式为：prefix点分隔后的值这样的形式。
                                try {
                                    tmpObject = bundle
                                            .getString(prefix[i]
                                                    + "."
                                                    + tmpObject.toString());
                                } catch (Exception e1) {
                                }
                            }
                            sb.append(tmpObject);
                            // 前optionKeyCount个值作为用于比较选中状态的itemValue
                            if (i + 1 == optionKeyCount) {
                                itemValue = sb.toString();
                            }

                        }
                        optionValue = sb.toString();
                    }

                } else if (item instanceof String || item instanceof Number
                        || item instanceof Boolean) {//检查属性对象的类型是否是基本数据类型或装箱类型
                    // A String, Number or Boolean entry is its own name, value and key.
                    optionName = item.toString();
                    optionValue = item.toString();
                    itemValue = item.toString();

                    // Each lookup has its own try block, so a missing display key does not stop
                    // the value translation below.
                    try {//当常量前缀存在时组成新的名称等待国际化资源处理
                        if (constantPrefix != null) {
                            optionName = bundle
                                    .getString(constantPrefix
                                            + "."
                                            + optionName);
                        }
                    } catch (Exception e1) {
                    }
                    try {
                        if (valuePrefix != null) {
                            // Only the rendered value is translated; itemValue keeps the raw text,
                            // so the selected check still compares untranslated values.
                            optionValue = bundle
                                    .getString(valuePrefix
                                            + "."
                                            + optionValue);
                        }
                    } catch (Exception e) {
                    }

                } else {
                    // 其它对象按bean属性取值
                    String[] names = pattern.split(getOptionName());
                    if (names.length == 1) {
                        // A single property of a bean entry is read through BeanUtil.
                        optionName = String.valueOf(BeanUtil.getBeanProperty(item, getOptionName()));

                        String prefix = null;
                        if (getConstantPrefix() != null) {
                            prefix = getConstantPrefix();
                        }
                        StringBuilder sb = new StringBuilder();
                        Object tmpObject = optionName;
                        if (tmpObject != null && prefix != null && prefix.length() > 0) {
                            // 默认系统中的key格式为：prefix点分隔后的值这样的形式。
                            try {
                                tmpObject = bundle
                                        .getString(prefix
                                                + "."
                                                + tmpObject.toString());
                            } catch (Exception e1) {
                            }
                        }
                        sb.append(tmpObject);
                        optionName = sb.toString();
                    } else {
                        String[] prefix = null;
                        if (getConstantPrefix() != null) {
                            prefix = pattern.split(getConstantPrefix());
                        }
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < names.length; i++) {

                            if (i != 0) {
                                sb.append(delimeter);
                            }
                            // With several names, each part is evaluated as an OGNL expression
                            // against the bean, unlike the Map path, which uses plain key lookups.
                            Expr expr = new OgnlExpr();
                            Object tmpObject = expr.getValue(names[i], null, item);

                            if (tmpObject != null
                                    && prefix != null
                                    && i < prefix.length
                                    && prefix[i] != null
                                    && prefix[i].length() > 0
                                    ) {
                                // 默认系统中的key格式为：prefix点分隔后的值这样的形式。
                                try {
                                    tmpObject = bundle
                                            .getString(prefix[i]
                                                    + "."
                                                    + tmpObject.toString());
                                } catch (Exception e1) {
                                }
                            }
                            sb.append(tmpObject);
                        }


                        optionName = sb.toString();
                    }


                    // 对value进行同样处理
                    String[] values = pattern.split(getOptionValue());
                    if (values.length == 1) {
                        optionValue = String.valueOf(BeanUtil.getBeanProperty(item, getOptionValue()));
                        itemValue = optionValue;
                    } else {
                        String[] prefix = null;
                        if (valuePrefix != null) {
                            prefix = pattern.split(valuePrefix);
                        }
                        if (optionKeyCount > values.length) {
                            throw new PeRuntimeException("ibs.http.invalid_optionKeyCount",
                                    new Object[]{optionKeyCount, values.length});
                        }
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < values.length; i++) {
                            if (i != 0) {
                                sb.append(valueDelimeter);
                            }

                            Expr expr = new OgnlExpr();
                            Object tmpObject = expr.getValue(values[i], null, item);

                            if (tmpObject != null
                                    && prefix != null
                                    && i < prefix.length
                                    && prefix[i] != null
                                    && prefix[i].length() > 0
                                    ) {
                                // 默认系统中的key格式为：prefix点分隔后的值这样的形式。
                                try {
                                    tmpObject = bundle
                                            .getString(prefix[i]
                                                    + "."
                                                    + tmpObject.toString());
                                } catch (Exception e1) {
                                }
                            }
                            sb.append(tmpObject);
                            // 前optionKeyCount个值作为用于比较选中状态的itemValue
                            if (i + 1 == optionKeyCount) {
                                itemValue = sb.toString();
                            }

                        }
                        optionValue = sb.toString();
                    }
                }

                // Reset for each entry, so a match on one option never carries over to the next.
                selectedFlag = false;
                if (fieldValues == null) {
                    selectedFlag = false;
                } else {
                    // An array current value (for example, from a multi-select) matches when any
                    // non-null element's toString equals itemValue. Array.getLength and Array.get
                    // also handle primitive arrays.
                    if (fieldValues.getClass().isArray()) {
                        int len = Array.getLength(fieldValues);
                        for (int i = 0; i < len; i++) {
                            Object fieldItem = Array.get(fieldValues, i);
                            if (fieldItem != null && itemValue.equals(fieldItem.toString())) {
                                selectedFlag = true;
                                break;
                            }
                        }

                    } else if (fieldValues instanceof List) {
                        List list = (List) fieldValues;
                        for (Iterator itt = list.iterator(); itt.hasNext(); ) {
                            Object item2 = itt.next();
                            if (item2 != null && itemValue.equals(item2.toString())) {
                                selectedFlag = true;
                                break;
                            }
                        }
                    } else {
                        // A scalar is compared by its text, so an Integer 5 matches an itemValue
                        // of "5".
                        if (itemValue.equals(fieldValues.toString())) {
                            selectedFlag = true;
                        }
                    }

                }

                //选中
                if (xhtml) {
                    String selected = (selectedFlag ? "selected=\"selected\"" : "");
                    pageContext
                            .getOut()
                            .print(" <option value=\"" + escapeHtml(optionValue) + "\" " + selected + ">" + escapeHtml(optionName) + "</option>");
                } else {
                    String selected = (selectedFlag ? "selected" : "");
                    pageContext
                            .getOut()
                            .print(" <OPTION value=\"" + escapeHtml(optionValue) + "\" " + selected + ">" + escapeHtml(optionName) + "</OPTION>");

                }
            }

        } catch (IOException ex) {
            // Write failures surface as a JspException that carries the message key and the cause.
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }
        return SKIP_BODY;
    }

    /**
     * Replaces &, <, >, double and single quote with entities, so values and labels cannot close
     * the attribute or element they are written into. For example, a<b becomes a&lt;b. Null is
     * returned as null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public Object getItems() {
        return items;
    }

    public void setItems(Object options) {
        this.items = options;
    }

    public String getOptionName() {
        return optionName;
    }

    public String getOptionValue() {
        return optionValue;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }

    public Object getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Object currentValue) {
        this.currentValue = currentValue;
    }

    public String getConstantPrefix() {
        return constantPrefix;
    }

    public void setConstantPrefix(String constantPrefix) {
        this.constantPrefix = constantPrefix;
    }


    public void setDelimeter(String delimiter) {
        this.delimeter = delimiter;
    }


    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getValuePrefix() {
        return valuePrefix;
    }

    public void setValuePrefix(String valuePrefix) {
        this.valuePrefix = valuePrefix;
    }

    public String getValueDelimeter() {
        return valueDelimeter;
    }

    public void setValueDelimeter(String valueDelimeter) {
        this.valueDelimeter = valueDelimeter;
    }


    public void setOptionKeyCount(int optionKeyCount) {
        this.optionKeyCount = optionKeyCount;
    }

    /**
     * Compared against itemValue; may be a scalar, an array or a List.
     */
    protected Object currentValue;//当前值
    private Object items;// 可迭代的对象
    private String optionName;//下拉框显示的属性名列表，多个属性名时以,隔开
    private String optionValue;//下拉框实际值的属性名列表，多个属性值时以,隔开
    /**
     * Number of leading value parts that make up the selection key. It is only used when
     * optionValue names more than one property.
     */
    private int optionKeyCount = 1; // 缺省为1，以正数为起始值
    /**
     * Translates display parts; in the multi-property case it is split by comma and applied
     * positionally.
     */
    private String constantPrefix;//引用的常量前缀
    private String valuePrefix;//optionValue引用的常量前缀
    /**
     * Joins display parts, for example "code/name".
     */
    private String delimeter = "/";
    /**
     * Joins value parts, for both optionValue and itemValue.
     */
    private String valueDelimeter = "/";
    /**
     * OGNL expression evaluated per entry; null means every entry is rendered.
     */
    private String condition;
    /**
     * Shared comma splitter used for names, values and both prefix lists.
     */
    private static Pattern pattern = Pattern.compile(",");

}
