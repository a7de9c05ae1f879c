/*
 * Abstract Field subtype that declares no members of its own.
 */
package com.melvitix.pe.transform.stream;

public abstract class Counter extends Field {

}
