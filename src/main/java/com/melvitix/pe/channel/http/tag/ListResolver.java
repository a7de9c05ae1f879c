/*
 * Contract for producing a list from the given context, session, page and name-space objects.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.core.Context;

import java.util.List;

/**
 * <p>
 * <strong>Title: </strong>ListResolver.java<br>
 */
public interface ListResolver {
	List getList(Context context, Object session, Object page, String nameSpace);
}
