/*
 * Adds computed values to a parameter map. Each mapping entry pairs a target key with an OGNL
 * expression, which is evaluated against the EventContext, and the result is stored under that
 * key. The incoming params object is modified in place and returned, so it must be a mutable Map,
 * and mapping must be set before use.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.EventContext;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.Iterator;
import java.util.Map;

public class StateParamsLoader implements ParamsLoader {
  private Map mapping;
  private Expr expr = new OgnlExpr();

  public StateParamsLoader() {
  }
  /**
   *
   * @param eventContext EventContext
   * @param context Context
   * @param params Object
   * @return Object 返回的是Map对象
   */
  public Object initParams(EventContext eventContext, Context context, Object params) {
    Map sqlData = (Map)params;
    Iterator itr = mapping.entrySet().iterator();
    while(itr.hasNext()){
      Map.Entry entry = (Map.Entry)itr.next();
      Object value = expr.getValue((String)entry.getValue(), null, eventContext);
      // Values replace any existing parameter with the same key.
      sqlData.put(entry.getKey(), value);
    }
    return sqlData;
  }
  public void setMapping(Map mapping){
    this.mapping = mapping;
  }
}
