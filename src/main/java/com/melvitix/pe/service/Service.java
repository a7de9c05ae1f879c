/*
 * Marker interface with no methods; every service contract extends it.
 */
package com.melvitix.pe.service;

public interface Service {}
