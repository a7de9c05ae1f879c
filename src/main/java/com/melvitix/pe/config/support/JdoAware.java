/*
 * Empty marker interface that declares no methods; classes implement it only to carry the type.
 */
package com.melvitix.pe.config.support;

public abstract interface JdoAware {
}
