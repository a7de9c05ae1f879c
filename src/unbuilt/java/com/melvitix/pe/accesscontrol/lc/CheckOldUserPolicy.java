/*
 * Refuses the request when the context already has a user whose unique id differs from the id
 * resolved from the context; with no user in the context it always passes.
 */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.accesscontrol.AbstractPolicy;
import com.melvitix.pe.accesscontrol.UniqueIdResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.User;
import com.melvitix.pe.validation.ValidationException;

public class CheckOldUserPolicy extends AbstractPolicy {
	private UniqueIdResolver uniqueIdResolver;

	public void permit(Context context) throws PeException {
		User user = context.getUser();
		if (user != null) {
			String id = uniqueIdResolver.resolve(context);
			// equals is called on the stored user's id, so a null resolved id counts as a
			// mismatch; e.g. user id "u1" with resolved null throws.
			if (!(user.getUniqueId().equals(id))) {
				throw new ValidationException(existOldUserMessage,
						new Object[] { user.getUniqueId() });
			}
		}
	}

	/**
	 * Message key for the refusal, shared by all instances; the user's id fills its argument.
	 */
	private static String existOldUserMessage = "pe.core.lc.exist_old_user";

	public void setUniqueIdResolver(UniqueIdResolver uniqueIdResolver) {
		this.uniqueIdResolver = uniqueIdResolver;
	}
}
