package com.melvitix.ibs.action;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The page cache a paging action keeps in the session under "_CachedPageSessionData": the rows of
 * the query (list) and the values shown above them (header). The report creators read both when
 * they are asked for data from the cache.
 */
public class CachedData implements Serializable {

	private static final long serialVersionUID = 1L;

	public List list;

	public Map header;
}
