/*
 * Signals a failed role check. Each constructor hands its message, format arguments and cause
 * straight to the matching PeException constructor.
 */
package com.melvitix.pe.accesscontrol.rc;

import com.melvitix.pe.core.PeException;

/**
 * 用户角色控制拦截失败异常<br>
 *
 */
public class RoleViolationException extends PeException {
	
	public RoleViolationException() {
		super();
	}
	
	public RoleViolationException(String message) {
		super(message);
	}
	
	public RoleViolationException(String message, Object[] args) {
		super(message, args); 
	}
 
	public RoleViolationException(String message, Throwable cause) {
		super(message, cause);
	}  
	
	public RoleViolationException(String message, Throwable cause, Object[] args) {
		super(message, cause, args);
	}
	
	public RoleViolationException(Throwable cause) {
		super(cause);
	}
	
}
