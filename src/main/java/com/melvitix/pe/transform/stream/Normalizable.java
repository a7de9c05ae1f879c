/*
 * Declares a readable and writable boolean xml flag for implementing elements.
 */
package com.melvitix.pe.transform.stream;

public interface Normalizable {
    void setXml(boolean value);
    boolean isXml();
}
