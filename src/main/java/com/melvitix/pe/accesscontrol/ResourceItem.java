/*
 * Marker type for the entries stored in a ResourceList; it declares no members.
 */
package com.melvitix.pe.accesscontrol;

public interface ResourceItem {
}
