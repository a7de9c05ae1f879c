/*
 * Marks a method with its transaction code; ServiceTransport reads it at runtime on referenced
 * beans and maps codes not already taken.
 */
package com.melvitix.pe.adapter.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * 通过注解指定交易映射的方法
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface TrsCode {
	String value();
}
