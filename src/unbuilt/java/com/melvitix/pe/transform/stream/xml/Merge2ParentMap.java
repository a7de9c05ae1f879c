/*
 * A HashMap subtype that declares no members of its own.
 */
package com.melvitix.pe.transform.stream.xml;

import java.util.HashMap;

public class Merge2ParentMap extends HashMap {
}
