/*
 * Defines a named, serializable role that can decide whether it implies another role.
 */
package com.melvitix.pe.core;

import java.io.Serializable;

public interface Role extends Serializable {

    long serialVersionUID = -1142489549428962905L;

    boolean implies(Role role);

    String getName();

}
