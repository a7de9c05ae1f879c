/*
 * Marker interface with no methods, so implementing it only tags a type.
 */
package com.melvitix.pe.core;

public interface SessionStorable {

}
