package com.melvitix.pe.action;

/**
 * Marker interface with no methods; any class can act as an action.
 */
public interface Action {
}
