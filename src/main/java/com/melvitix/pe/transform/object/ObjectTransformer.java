/*
 * Marks a Transformer variant for objects that also reports its name.
 */
package com.melvitix.pe.transform.object;

import com.melvitix.pe.transform.Transformer;

public interface ObjectTransformer extends Transformer {

	public String getName();
}
