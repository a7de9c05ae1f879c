/*
 * Validator for uploaded files: validate casts the value to Spring's MultipartFile and passes it
 * to the protected validateInternal hook, which performs the actual check.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;

import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传的验证类.
 * 
 * 基于MultipartFile.
 * 
 */
public class FileValidator extends AbstractValidator {

	public Object validate(String name, Object value, Map attributes,
			String message, Context context) throws ValidationException {

		// Any other value type fails with ClassCastException, while null passes the cast.
		MultipartFile multipartFile = (MultipartFile) value;

		return validateInternal(name, multipartFile, attributes, message,
				context);
	}

	/**
	 * MultipartFile的值校验.
	 * 
	 * @param name
	 * @param value
	 * @param attributes
	 * @param message
	 * @param context
	 * @throws ValidationException
	 */
	protected Object validateInternal(String name, MultipartFile value,
			Map attributes, String message, Context context)
			throws ValidationException {

		// This base version accepts every file and returns null, so validate returns null unless
		// validateInternal is overridden.
		return null;
	}
}
