/*
 * Extends SOPWindowObject without adding or overriding any members, so it inherits all behaviour
 * unchanged.
 */
package com.melvitix.pe.transform.sop;

public class SOPPrinterObject extends SOPWindowObject{
}
