/*
 * Wraps a compiled java.util.regex.Pattern and forwards compile, matcher, split and a static
 * matches test to it. matcher returns this package's Matcher wrapper, which offers only the
 * whole-input test. Outside this package, instances come from compile because the constructor is
 * package-private.
 */
package com.melvitix.pe.common.util.regex;

/**
 * regexp pattern.
 */
public class Pattern {
    private java.util.regex.Pattern pattern;

    Pattern(java.util.regex.Pattern pattern) {
        this.pattern = pattern;
    }

    /**
     * @see java.util.regex.Pattern#compile(java.lang.String)
     */
    public static Pattern compile(String regex) {
        return new Pattern(java.util.regex.Pattern.compile(regex));
    }

    /**
     * @see java.util.regex.Pattern#matcher(java.lang.CharSequence)
     */
    public Matcher matcher(String input) {
        return new Matcher(pattern.matcher(input));
    }

    /**
     * @see java.util.regex.Pattern#matches(java.lang.String,java.lang.CharSequence)
     */
    public static boolean matches(String regex, String input) {
        // Compiles the regex anew on each call instead of using a compiled instance.
        return java.util.regex.Pattern.matches(regex, input);
    }

    /**
     * @see java.util.regex.Pattern#split(java.lang.CharSequence)
     */
    public String[] split(String input) {
        return pattern.split(input);
    }
}
