/*
 * Adds nothing to NumberTransformer and inherits all of its behaviour.
 */
package com.melvitix.pe.transform.stream.field;

public class LongTransformer extends NumberTransformer {

}
