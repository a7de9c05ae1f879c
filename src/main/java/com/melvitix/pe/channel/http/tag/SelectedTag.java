/*
 * Writes selected="selected" when xhtml is true and the bare word selected otherwise.
 */
package com.melvitix.pe.channel.http.tag;

public class SelectedTag extends AbstractCheckedTag{

	@Override
	public String getMode(boolean xhtml) {
		//选中
        return (xhtml ? "selected=\"selected\"" : "selected");
	}

}
