/*
 * Combines several ParamsLoader instances into one. initParams hands the params object to each
 * loader in list order and feeds each result into the next, returning the last one. With a null or
 * empty list the input comes back unchanged, and later loaders see and may overwrite what earlier
 * ones produced.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.EventContext;

import java.util.List;

public class ParamsLoaderChain implements ParamsLoader{
  private List paramsLoaders;

  public ParamsLoaderChain() {
  }
  /**
  *
  * @param eventContext EventContext
  * @param context Context
  * @param params Object
  * @return Object 返回的是Map对象
  */
  public Object initParams(EventContext eventContext, Context context, Object params) {
    for(int i = 0; paramsLoaders != null && i < paramsLoaders.size(); i ++){
      ParamsLoader loader = (ParamsLoader) paramsLoaders.get(i);
      params = loader.initParams(eventContext, context, params);
    }
    return params;
  }

  /**
   * The property is named list, so configuration must use that name rather than paramsLoaders.
   */
  public void setList(List paramsLoaders){
    this.paramsLoaders = paramsLoaders;
  }
}
