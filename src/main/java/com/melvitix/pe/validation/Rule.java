package com.melvitix.pe.validation;

import com.melvitix.pe.core.Context;

/**
 * 整体验证类
 */
public interface Rule {
	
	/**
	 * @param context
	 * @throws ValidationException
	 */
	public void exec(Context context) throws ValidationException;

}
