/*
 * Subclass of Merge2ParentMap that declares no members of its own.
 */
package com.melvitix.pe.transform.stream.xml;

public class Merge2ParentMapWithPrefix extends Merge2ParentMap {

}
