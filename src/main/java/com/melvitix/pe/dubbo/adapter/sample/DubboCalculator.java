package com.melvitix.pe.dubbo.adapter.sample;

import com.melvitix.pe.annotations.Param;
import com.melvitix.pe.annotations.Result;
import com.melvitix.pe.annotations.TrsCode;

/**
 * Example interface of the Dubbo configuration (config/adapter/dubbo.xml): a ServiceFactoryBean
 * implements it over the engine and Dubbo serves it; the trade code is the annotation's or else the
 * method's name.
 */
public interface DubboCalculator {

	/** Runs the transaction calc (the method's name); returns its "message". */
	@Result("message")
	String calc(@Param("name") String name, @Param("a") int a, @Param("b") int b, @Param("op") String op);

	/** Runs calc (by the annotation); returns its "result". */
	@TrsCode("calc")
	@Result("result")
	int compute(@Param("name") String name, @Param("a") int a, @Param("b") int b, @Param("op") String op);

	/** Runs the transaction "divide", which the engine does not have. */
	int divide(@Param("a") int a, @Param("b") int b);
}
