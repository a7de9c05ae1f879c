package com.melvitix.pe.adapter.sample;

import java.util.HashMap;
import java.util.Map;

/**
 * Example bean of the adapter configuration: plain Java arithmetic (ops + - *, as the transaction
 * calc), published as a Transport by trade code (srv:transport, DubboTransport).
 */
public class SimpleCalculator implements Calculator {

	public int calc(String name, int a, int b, String op) {
		if ("-".equals(op)) {
			return a - b;
		} else if ("*".equals(op)) {
			return a * b;
		}
		return a + b;
	}

	public String describe(String name, int a, int b, String op) {
		return name + ": " + a + " " + op + " " + b + " = " + calc(name, a, b, op);
	}

	public int divide(int a, int b) {
		return a / b;
	}

	/** The same from a request map (name, a, b, op; numbers as text); answers result and message. */
	public Map<String, Object> evaluate(Map<String, ?> request) {
		String name = (String) request.get("name");
		int a = Integer.parseInt(String.valueOf(request.get("a")));
		int b = Integer.parseInt(String.valueOf(request.get("b")));
		String op = (String) request.get("op");
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("result", Integer.valueOf(calc(name, a, b, op)));
		result.put("message", describe(name, a, b, op));
		return result;
	}
}
