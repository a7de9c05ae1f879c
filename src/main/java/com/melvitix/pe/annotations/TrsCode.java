/*
 * Method annotation giving the transaction code a proxied call is dispatched under; the method
 * name serves when it is absent.
 */
package com.melvitix.pe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * BusinessType: 表示交易码
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TrsCode
{
	String value();
}
