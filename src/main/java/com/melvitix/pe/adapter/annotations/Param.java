/*
 * Marks a method parameter with an alias name; runtime retention lets reflection read the alias
 * while the program runs.
 */
package com.melvitix.pe.adapter.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 基于注解指定方法参数的别名
 * </p>
 * 
 */
@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
	String value();
}
