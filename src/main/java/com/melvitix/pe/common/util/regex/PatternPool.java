/*
 * Caches compiled java.util.regex.Pattern objects by their source string in a static concurrent
 * map shared by all callers.
 */
package com.melvitix.pe.common.util.regex;

import java.util.concurrent.ConcurrentHashMap;

public class PatternPool {
   private static ConcurrentHashMap<String, java.util.regex.Pattern> patterns = new ConcurrentHashMap();
   private PatternPool()
   {
   }

   public static java.util.regex.Pattern getPattern(String patternStr){
      java.util.regex.Pattern pattern = patterns.get(patternStr);
      if (pattern == null) {
        pattern = java.util.regex.Pattern.compile(patternStr);
        // If two threads compile the same string at once, putIfAbsent keeps the first one, and
        // re-reading the map makes every caller return that single stored instance.
        patterns.putIfAbsent(patternStr, pattern);
        pattern = patterns.get(patternStr);
      }

      return pattern;
   }
}
