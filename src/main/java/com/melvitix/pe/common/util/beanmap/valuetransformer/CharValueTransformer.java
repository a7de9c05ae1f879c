package com.melvitix.pe.common.util.beanmap.valuetransformer;

/**
 * {@link Character}值转换.
 */
public class CharValueTransformer extends AbstractValueTransformer<Character> {

    @Override
    public Character convert(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Character) {
            return (Character) obj;
        }
        // Numbers are taken as character codes; other values give the first character of their
        // text, and empty text gives null.
        if (obj instanceof Number) {
            return Character.valueOf((char) ((Number) obj).intValue());
        }
        String s = String.valueOf(obj);
        return s.length() > 0 ? Character.valueOf(s.charAt(0)) : null;
    }

    @Override
    public Class<Character> getType() {
        return Character.class;
    }
}
