/*
 * Sequence template that calls init on each action that implements PageLoader; it skips other
 * actions silently, whereas ExecutableSequenceTemplate rejects them.
 */
package com.melvitix.pe.template;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.PageLoader;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

/**
 * 执行pageloader。
 */
public class PageLoaderSequenceTemplate extends AbstractSequenceTemplate {

	protected void doInternal(Context context, Action action)
			throws PeException {
		if (action instanceof PageLoader) {
			PageLoader pageLoader = (PageLoader) action;
			pageLoader.init(context);
		}

	}

}
