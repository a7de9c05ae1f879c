/*
 * Rejects a request when the context already holds a user whose unique id differs from the id
 * resolved for this request, and passes the old user's id as the message argument. A request with
 * no user, or with a user of the same id, goes through.
 */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.accesscontrol.AbstractPolicy;
import com.melvitix.pe.accesscontrol.UniqueIdResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.User;
import com.melvitix.pe.validation.ValidationException;

/**
 * 该PE会检测当前Context中是否已经存在了与当前解析出的uniqueId
 * 不同的遗留用户对象，若存在则抛出ValidationException。<br>
 * <br>
 * 
 * 
 */
public class CheckOldUserPolicy extends AbstractPolicy {

    private UniqueIdResolver uniqueIdResolver;
    private static final String EXISTS_OLD_USER = "pe.core.lc.exist_old_user";
    /* (non-Javadoc)
     * @see com.melvitix.pe.accesscontrol.Policy#permit(com.melvitix.pe.core.Context)
     */
    public void permit(Context context) throws PeException {
        User user = context.getUser();
        if (user != null) {
            String uniqueId = uniqueIdResolver.resolve(context);
            // A resolved id of null never equals the user's id, so the request is rejected
            // whenever a user is present.
            if(!user.getUniqueId().equals(uniqueId)){
                 throw new ValidationException(EXISTS_OLD_USER,
                             new Object[] { user.getUniqueId() });
            }
        }
    }

    /**
     * @param resolver 使用的UniqueIdResolver
     */
    public void setUniqueIdResolver(UniqueIdResolver resolver) {
        uniqueIdResolver = resolver;
    }

}
