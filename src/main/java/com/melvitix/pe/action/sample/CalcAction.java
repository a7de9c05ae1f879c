package com.melvitix.pe.action.sample;

import com.melvitix.pe.action.AbstractExecutableAction;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

/**
 * Example action: result = a op b for the validated Integers a and b and op one of + - *; also
 * puts a one-line message naming the caller. A negative result sets the context state to 1, which
 * a channel may show in its own way (the web's view "success1").
 */
public class CalcAction extends AbstractExecutableAction {

	public void execute(Context context) throws PeException {
		int a = ((Integer) context.getData("a")).intValue();
		int b = ((Integer) context.getData("b")).intValue();
		String op = context.getString("op");
		int result;
		if ("-".equals(op)) {
			result = a - b;
		} else if ("*".equals(op)) {
			result = a * b;
		} else {
			result = a + b;
		}
		context.setData("result", Integer.valueOf(result));
		if (result < 0) {
			context.setState(1);
		}
		context.setData("message", context.getString("name") + ": " + a + " " + op + " " + b + " = " + result);
	}
}
