package com.melvitix.pe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * used in service method result
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Result
{
	/**
	 * Looks up the name of the response parameter for this method.
	 * 
	 * @return a valid parameter name.
	 */
	String value();
}
