/*
 * Invalidates each non-null object passed to expire, cast to Session; null is ignored.
 */
package com.melvitix.pe.service.session;

import com.melvitix.pe.service.expiration.impl.SimpleExpirationHandler;

public class SessionExpirationHandler extends SimpleExpirationHandler {
    protected void expire(Object obj) {
        if (obj != null) {
            ((Session) obj).invalidate();
        }
    }
}
