/*
 * Resolves a Handler from a name.
 */
package com.melvitix.pe.service.comm;

public abstract interface HandlerMapping
{
  public abstract Handler getHandler(String paramString);
}
