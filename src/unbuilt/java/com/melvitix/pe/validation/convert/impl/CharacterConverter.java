/*
 * Returns the first character of the value's string form, so "abc" gives 'a' and an empty string
 * throws StringIndexOutOfBoundsException.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractConverter;

public final class CharacterConverter extends AbstractConverter {
    
    public CharacterConverter() {
        setType(Character.class);
    }

    protected Object internalConvert(Object value) {
        return new Character(value.toString().charAt(0));
    }
}
