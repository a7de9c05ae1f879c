/*
 * Rejects values whose string form does not fully match a regular expression. The expression comes
 * from the "pattern" parameter when present, or otherwise from the configured pattern. Matching
 * uses a Pattern obtained from PatternPool, while setPattern separately compiles into a static
 * cache shared by all instances.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.common.util.regex.PatternPool;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;

import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexPattern extends AbstractValidator {

    private String pattern;

    // Pattern缓存
    private static Map patterns = new Hashtable();

    public Object validate(String fieldName, Object value, Map params, String message, Context context)
            throws ValidationException {
        String patternTemp = pattern;

        if (params != null) {
            String param = (String) params.get("pattern");
            if (param != null) {
                patternTemp = param;
            }
        }

        Pattern p = PatternPool.getPattern(patternTemp);
        // Precondition: value is non-null; matches then requires the whole string to match, not
        // just a substring.
        Matcher m = p.matcher(value.toString());

        if (!m.matches()) {
            throw error(message, new Object[] { fieldName });
        } else {
            return value;
        }
    }

    /**
     * 设置新规则时，如果这个规则已经有，忽略。效率最高，不用在此进行比较。
     */
    public void setPattern(String pat) {
        // Compiling here also makes an invalid expression fail at configuration time with a
        // PatternSyntaxException.
        Object patTemp = patterns.get(pat);
        if (patTemp == null) {
            patterns.put(pat, Pattern.compile(pat));
        }
        this.pattern = pat;
    }
}
