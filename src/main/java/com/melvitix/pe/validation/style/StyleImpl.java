/*
 * Provides a style class that adds nothing to AbstractStyle, inheriting all its behavior.
 */
package com.melvitix.pe.validation.style;

import com.melvitix.pe.validation.AbstractStyle;

public class StyleImpl extends AbstractStyle {

}
