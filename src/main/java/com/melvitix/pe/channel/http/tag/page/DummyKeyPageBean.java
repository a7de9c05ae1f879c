/*
 * Holds the previous and next availability flags, the key name, the previous and next keys, the
 * output flags and the current page number for the key-based paging tags. Its fields are
 * package-private and are set directly within this package, while the class itself exposes only
 * getters.
 */
package com.melvitix.pe.channel.http.tag.page;

import java.io.Serializable;

/**
 * bean support PE_Page tags
 */
public class DummyKeyPageBean implements Serializable {
	boolean prevPageEnable;
    boolean nextPageEnable;
    String dummyKeyName;
    String prevDummyKey;
    String nextDummyKey;
    boolean xhtml;
    boolean jsDisabled;
    int pageNo;
    
	public String getDummyKeyName() {
		return dummyKeyName;
	}
	public boolean isJsDisabled() {
		return jsDisabled;
	}
	public String getNextDummyKey() {
		return nextDummyKey;
	}
	public boolean isNextPageEnable() {
		return nextPageEnable;
	}
	public int getPageNo() {
		return pageNo;
	}
	public String getPrevDummyKey() {
		return prevDummyKey;
	}
	public boolean isPrevPageEnable() {
		return prevPageEnable;
	}
	public boolean isXhtml() {
		return xhtml;
	}
}
