/*
 * Validation rule that evaluates a configured expression and fails when the result is false. The
 * expression object defaults to an OGNL evaluator, and setContent must supply the expression text
 * before exec runs.
 */
package com.melvitix.pe.validation.rule;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractRule;
import com.melvitix.pe.validation.ValidationException;

/**
 * 根据表达式来确定条件是否满足，表达式的结果是boolean值
 */
public class BooleanRule extends AbstractRule {
    private Expr expression = new OgnlExpr();
    private String content;
    public void exec(Context ctx) throws ValidationException {
        // The context's data map supplies the expression variables and the context itself is the
        // root. A non-Boolean result throws ClassCastException, and a null result throws
        // NullPointerException on unboxing.
        boolean val = (Boolean)expression.getValue(content,ctx.getDataMap(),ctx);
        // A false result raises the rule's error with no message arguments.
        if(!val)throw error(new Object[0]);
    }
    public void setExpress(Expr e){
        this.expression = e;
    }
    public void setContent(String content){
        this.content=content;
    }
}
