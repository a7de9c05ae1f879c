/*
 * Wraps a java.util.regex.Matcher, which Pattern.matcher creates in this package, and exposes only
 * its whole-input match test.
 */
package com.melvitix.pe.common.util.regex;

/**
 * regexp matcher.
 */
public class Matcher {
    private java.util.regex.Matcher matcher;

    Matcher(java.util.regex.Matcher matcher) {
        this.matcher = matcher;
    }

    /**
     * @see java.util.regex.Matcher#matches()
     */
    public boolean matches() {
        return matcher.matches();
    }
}
