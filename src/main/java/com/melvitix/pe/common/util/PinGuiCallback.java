/*
 * Supplies a PIN as a character array when asked for one.
 */
package com.melvitix.pe.common.util;

public interface PinGuiCallback {
    char[] getPin();
}
