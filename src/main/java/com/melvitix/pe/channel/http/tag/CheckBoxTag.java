/*
 * Supplies "checkbox" as the input type to AbstractInputFieldTag, which renders the field; nothing
 * else is overridden.
 */
package com.melvitix.pe.channel.http.tag;

/**
 * 生成checkbox输入控件的html标签。
 * 
 *
 */
public class CheckBoxTag extends AbstractInputFieldTag {
    /**
     * 
     * 构造函数。
     */
    public CheckBoxTag() {
        super();
    }

    /**
     * @see com.melvitix.pe.channel.http.tag.AbstractInputFieldTag#getType()
     */
    protected String getType() {
        return "checkbox";
    }
}
