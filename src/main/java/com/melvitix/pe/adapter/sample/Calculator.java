package com.melvitix.pe.adapter.sample;

import com.melvitix.pe.adapter.annotations.Param;
import com.melvitix.pe.adapter.annotations.Result;
import com.melvitix.pe.adapter.annotations.TrsCode;

/**
 * Example interface of the adapter configuration (config/adapter/adapter.xml). Through a
 * {@code srv:bridge} each mapped method runs the engine's transaction calc; {@link SimpleCalculator}
 * is the plain bean that the {@code srv:transport} publishes under trade codes.
 */
public interface Calculator {

	/** Runs calc (by this annotation); returns its "result". */
	@TrsCode("calc")
	@Result("result")
	int calc(@Param("name") String name, @Param("a") int a, @Param("b") int b, @Param("op") String op);

	/** Mapped to calc by the configuration; returns its "message". */
	@Result("message")
	String describe(@Param("name") String name, @Param("a") int a, @Param("b") int b, @Param("op") String op);

	/** The engine has no transaction for a division: the bridge maps it nowhere. */
	int divide(@Param("a") int a, @Param("b") int b);
}
