package com.melvitix.pe.core;

import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.config.support.SqlExecutorAware;
import com.melvitix.pe.service.jdbc.SqlExecutor;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * UserManager over a user table: the user is the row whose USER_ID is the resolved unique id, and
 * the password sent in the context data must match the row's PASSWORD, the hex SHA-256 digest of
 * the password.
 */
public class JdbcUserManager extends AbstractUserManager implements SqlExecutorAware {

	private SqlExecutor sqlExecutor;

	private String userQuery = "SELECT USER_ID, NAME, CIF_NO, PASSWORD, ROLE_NAME FROM PE_USER WHERE USER_ID = ?";

	/** Name of the context data field that holds the password. */
	private String passwordName = "password";

	/**
	 * Null when the id resolves to nothing or no row has it.
	 */
	protected User getUserInternal(User user, Context context) {
		if (user.getUniqueId() == null) {
			return null;
		}
		Map row = sqlExecutor.queryMap(userQuery, new Object[] { user.getUniqueId() });
		if (row == null) {
			return null;
		}
		user.setUserId((String) row.get("USER_ID"));
		user.setName((String) row.get("NAME"));
		user.setCifNo((String) row.get("CIF_NO"));
		user.setPassword((String) row.get("PASSWORD"));
		if (getIRolePool() != null && row.get("ROLE_NAME") != null) {
			user.setRole(getIRolePool().getRole((String) row.get("ROLE_NAME")));
		}
		return user;
	}

	public boolean authenticate(User user, Context context) throws PeException {
		String password = context.getString(passwordName);
		if (password == null || user.getPassword() == null) {
			return false;
		}
		return user.getPassword().equalsIgnoreCase(digest(password));
	}

	/**
	 * The stored digest is not kept in the session's user.
	 */
	public void initUser(User user, Context context) throws PeException {
		user.setPassword(null);
		user.setLocale(context.getLocale());
		context.setData("userName", user.getName());
		context.setData("cifNo", user.getCifNo());
	}

	static String digest(String password) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
			return Hex2Byte.byte2Hex(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setSqlExecutor(SqlExecutor sqlExecutor) {
		this.sqlExecutor = sqlExecutor;
	}

	public void setUserQuery(String userQuery) {
		this.userQuery = userQuery;
	}

	public void setPasswordName(String passwordName) {
		this.passwordName = passwordName;
	}
}
