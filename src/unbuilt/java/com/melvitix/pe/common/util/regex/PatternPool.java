package com.melvitix.pe.common.util.regex;

import java.util.Hashtable;
import java.util.Map;

/**
 * Shared cache of compiled <code>java.util.regex.Pattern</code> instances, keyed by regex.
 */
public class PatternPool {
    // regexp patterns pool.
    private static Map patterns = new Hashtable();

    /**
     * get the specified java pattern.
     */
    public static java.util.regex.Pattern getPattern(String regex) {
        // Get and put are separate calls, so concurrent callers may compile one regex twice;
        // either result is equivalent.
        java.util.regex.Pattern pattern = (java.util.regex.Pattern) patterns.get(regex);

        if (pattern == null) {
            // An invalid regex throws here and nothing is cached; a null regex fails at get.
            pattern = java.util.regex.Pattern.compile(regex);
            patterns.put(regex, pattern);
        }

        return pattern;
    }
}
