/*
 * A sequence template step that calls init with the shared context on actions that implement
 * PageLoader.
 */
package com.melvitix.pe.template;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.PageLoader;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public class PageLoaderSequenceTemplate extends AbstractSequenceTemplate {

    protected void doInternal(Context context, Action action) throws PeException {

        // Other action types are skipped silently, with no exception.
        if (action instanceof PageLoader) {
            ((PageLoader) action).init(context);
        }
    }
}
