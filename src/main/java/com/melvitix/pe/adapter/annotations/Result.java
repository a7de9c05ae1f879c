/*
 * Marks a method with an alias for its return value; runtime retention lets reflection read it.
 */
package com.melvitix.pe.adapter.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定返回值的的返回别名
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Result {
	String value();
}
