/*
 * Gives AbstractCheckedTag the checked attribute text: checked="checked" when xhtml is true, and
 * the bare word checked otherwise.
 */
package com.melvitix.pe.channel.http.tag;

/**
 * 输出checked属性的html标签。
 * 
 *
 */
public class CheckedTag extends AbstractCheckedTag {
    /**
     * 
     * 构造函数。
     */
    public CheckedTag() {
        super();
    }

    /**
     * @see com.melvitix.pe.channel.http.tag.AbstractCheckedTag#getMode(boolean)
     */
	public String getMode(boolean xhtml) {
		return xhtml ? "checked=\"checked\"" : "checked";
	}


    
}
