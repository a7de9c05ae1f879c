/*
 * Checks the Context's userId and password against one fixed pair, returning normally on a match
 * and otherwise throwing ValidationException.
 */
package com.melvitix.pe.service.schedule.batch;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.Executable;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.ValidationException;

public class LoginAction implements Action, Executable {

	public void execute(Context context) throws PeException {
		String user = context.getString("userId");
		String password = context.getString("password");
		System.out.println("user:" + user);
		// the password itself is never printed
		System.out.println("password:" + (password == null ? null : "******"));
		// Calling equals on the literals means a missing userId or password gives false, not a
		// NullPointerException.
		if ("demouser".equals(user) && "123456".equals(password)) {
			return;
		}
		throw new ValidationException("userId or password is invalid.");
	}

}
