/*
 * Validation style for uploaded file parameters. validate casts the value to a Spring
 * MultipartFile and passes it to validateInternal, which accepts every file and returns null.
 */
package com.melvitix.pe.validation.style;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractStyle;
import com.melvitix.pe.validation.ValidationException;

import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 表单数据验证类
 * 主要功能是为了提供文件参数数据的验证功能。
 *
 */
public class FileStyleImpl extends AbstractStyle {
	public Object validate(String c, Object v, Map p, Context ctx)
	    throws ValidationException {
	    // A value that is not a MultipartFile throws ClassCastException here, while null passes
	    // the cast unchanged.
	    return validateInternal(c,(MultipartFile)v,p,ctx);
	}
	
	protected Object validateInternal(String cname, MultipartFile v, Map  p, Context ctx) 
	    throws ValidationException {
	    return null;
	}

}
