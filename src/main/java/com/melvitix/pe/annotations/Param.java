package com.melvitix.pe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the proxy read this name; unannotated arguments are keyed argN.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param
{
	/**
	 * Declares the name of this parameter.
	 * 
	 * @return Any sequence of characters.
	 */
	String value();
}
