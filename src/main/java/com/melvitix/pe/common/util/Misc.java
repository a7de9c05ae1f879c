package com.melvitix.pe.common.util;

import java.util.StringTokenizer;

/**
 * Miscellaneous.
 */
public class Misc {
    /**
     * Static helpers only, so the class is never instantiated.
     */
    private Misc() {
    }
    /**
     * Returns the string with leading and trailing blanks removed, or an empty
     * string if 's' is null.
     */
    public final static String canonical(String s) {
        if (s == null) {
            return (""); // empty string
        } else {
            return (s.trim());
        }
    }
    /**
     * Returns 'v' if it is in the range minV <= v <= maxV; otherwise, minV
     * is returned if 'v' < 'minV', or maxV is returned if 'v' > 'maxV'.
     * @param v integer
     * @param minV integer
     * @param maxV integer
     * @return Returns 'v' if it is in the range minV <= v <= maxV; otherwise, minV
     * is returned if 'v' < 'minV', or maxV is returned if
     * 'v' > 'maxV'.
     */
    public final static int corral(int v, int minV, int maxV) {
        if (v < minV)
            return minV;
        if (v > maxV)
            return maxV;
        return v;
    }
    /**
     * Return 'true' if the string 's' is a null reference, an empty string, or a
     * string constructed entirely from blank characters; otherwise return
     * 'false'.
     */
    public final static boolean isEmpty(String s) {
        // Blank-only strings count as empty because trim runs before the length test.
        return ((s == null) ? true : s.trim().length() == 0);
    }
    /**
     * Returns 'true' if the string 'match' is in the list of strings in 'matchlist'.
     */
    public final static boolean isIn(String matchlist, String match) {
        // Comma and space are both delimiters, so "AK, DE" and "AK,DE" give the same tokens and no
        // empty token is produced. Matching is exact and case-sensitive, and a null match returns
        // false.
        StringTokenizer szr = new StringTokenizer(matchlist, ", ");
        while (szr.hasMoreTokens()) {
            String token = szr.nextToken();
            if (token.equals(match)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns 'true' if the string 'match' is in the list of strings in matchlist.
     * Not only can matchlist consists of a list (e.g., "AK, DE, PR") or
     * single values (e.g., AL), but also value ranges e.g.
     * "AAA-ABC, MypackageName, VALUE-VALV, XYZ, 105FGF-125FFG, 358899"
     */
    public final static boolean isInRange(String matchlist, String match) {
        // A list with no dash anywhere cannot hold a range, so it falls back to the plain list
        // lookup.
        if (matchlist.indexOf('-') == -1) {
            return (isIn(matchlist, match));
        }
        // If we're here, we have a range string in matchlist.
        StringTokenizer szr = new StringTokenizer(matchlist, ", ");
        while (szr.hasMoreTokens()) {
            String token = szr.nextToken();
            int position = token.indexOf('-');
            if (position == -1) {
                if (token.equals(match)) {
                    return true;
                }
            } else {
                try {
                  String begval = token.substring(0, position);
                  String endval = token.substring(position + 1);
                  int lgth = begval.length();
                  // A range applies only when the match has the same length as both bounds, so
                  // digit strings compare in numeric order. Without this check, "2" would fall
                  // inside "10-30" lexicographically.
                  if ((lgth != endval.length()) || (lgth != match.length())) {
                      continue;
                  }
                  // Bounds are inclusive and the comparison is lexicographic. For example,
                  // "110AAA" lies within "105FGF-125FFG".
                  boolean matchInRange = begval.compareTo(match) <= 0 &&
                  endval.compareTo(match) >= 0;
                  if (matchInRange) {
                      return true;
                  }
                } catch (Exception e) {}
            }
        }
        return false;
    }
    /**
     * Only ASCII a to z qualify, so accented letters return false.
     */
    public final static boolean isUnaccentedLowerCase(char c) {
        return (('a' <= c) && (c <= 'z'));
    }
    public final static boolean isUnaccentedUpperCase(char c) {
        return (('A' <= c) && (c <= 'Z'));
    }
    public final static String null2EmptyString(String str) {
        return str == null ? "" : str;
    }
    /**
     * Returns the number of occurrances of the character 'seek' in the string 'str'.
     */
    final public static int occurs(char seek, String str) {
        int score = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == seek) {
                ++score;
            }
        }
        return (score);
    }
    /**
     * Returns the integer equivalent of 's', where 's' is a decimal literal
     * representing an int. If 's' doesn't represent a decimal int literal,
     * 0 is returned.
     */
    public final static int pluck(String s) {
        // Null and malformed input both give 0, so a result of 0 cannot tell "0" apart from bad
        // input.
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }
        return (i);
    } // pluck(String)
    /**
     * Returns the integer g'th power of h. Thus, g must >= 0. For
     * example, to compute 2 to the power 3: int i = Misc.powerOf(2,3);
     * System.out.println("i = " + i); // Prints 8
     */
    public final static int powerOf(int h, int g) {
        if (g < 0) {
            throw new IllegalArgumentException("exp < 0 in powerOf()");
        }
        // An exponent of 0 gives 1, even when h is 0. There is no overflow check, so a product
        // past the int range wraps; for example, 10 to the power 10 does not fit.
        int i = 1;
        while (true) {
            if (g-- > 0) {
                i *= h;
            } else {
                break;
            }
        }
        return (i);
    } // powerOf(int,int)
    /**
     * Returns the long g'th power of the long h. Thus, g must >= 0.
     */
    public final static long powerOf(long h, int g) {
        if (g < 0) {
            throw new IllegalArgumentException("exp < 0 in powerOf()");
        }
        // Same as the int version, but a product past the long range wraps.
        long i = 1;
        while (true) {
            if (g-- > 0) {
                i *= h;
            } else {
                break;
            }
        }
        return (i);
    } // powerOf(long,int)
    /**
     * Returns a string containing 'times' copies of the character 'c'.
     */
    public final static String rep(char c, int times) {
        // A negative count leaves the loop unrun, so the result is "". Results are interned, so
        // equal results share one instance.
        StringBuilder s = new StringBuilder(Math.max(times, 0));
        for (int i = 0; i < times; i++) {
            s.append(c);
        }
        return (s.toString().intern());
    }
    /**
     * Returns a reference to an array of string consisting of substrings of "s" that
     * are demarcated by "delim" in their original sequence.
     */
    public final static String[] string2substringArray(String s, char delim) {
        // The first pass counts delimiters plus one, so empty pieces are kept. "a,,b" gives ["a",
        // "", "b"], a trailing delimiter gives a trailing "", and "" gives [""].
        int i = 0, j = 0, count = 1;
        i = s.indexOf(delim, 0);
        while (i != -1) {
            ++count;
            i = s.indexOf(delim, i+1);
        }
        String[] bNames = new String[count];
        j = 0;
        i = s.indexOf(delim, 0);
        count = 0;
        while (i != -1) {
            bNames[count] = s.substring(j, i);
            j = i + 1; // Skip over the delimiter.
            ++count;
            i = s.indexOf(delim, i + 1);
        }
        // The last substring.
        bNames[count] = s.substring(j);
        return bNames;
    }
    /**
     * Returns a copy of sIn with embedded apostrophes doubled as expected by SQL.
     */
    public final static String toSQLString(String sIn) {
        // Null and blank-only input both give "", and other input is trimmed before apostrophes
        // are doubled. For example, " O'Brien " becomes "O''Brien".
        if (sIn == null) {
            return ("");
        }
        // Remove leading and trailing blank spaces.
        String sIn1 = sIn.trim();
        int iLength = sIn1.length();
        if (iLength == 0) {
            return ("");
        }
        int i = 0;
        int j = sIn1.indexOf('\'');
        StringBuilder sbIn = new StringBuilder();
        sbIn.ensureCapacity(iLength * 3);
        while (j != -1) {
            sbIn.append(sIn1.substring(i, j) + "''");
            i = j + 1; // Skip over the apostrophe.
            j = sIn1.indexOf('\'', i);
        }
        // The last segment that has no following apostrophe.
        sbIn.append(sIn1.substring(i));
        return sbIn.toString();
    }
    /**
     * Removes the decimal point, if present, from x and returns the integer result.
     * For example, 1.23 is returned as 123. If x has more than the hiddenDecimal
     * number of decimal places, then the hiddenDecimal's+1'th digit is rounded.
     * So 1.98 is returned as 198. If x is an integer, then x multiplied by the
     * hiddenDecimal-th power of 10 is returned; if x is 1984 and hiddenDecimal
     * is 2, then 198400 is returned.
     */
    public static final String rmDecimalPoint(double x, int hiddenDecimal) {
        // The scale comes from the int powerOf, so hiddenDecimal above 9 overflows. Math.round
        // rounds half up; for example, 1.234 with 2 gives 123.4, which rounds to "123".
        long l = Math.round(x * Misc.powerOf(10, hiddenDecimal));
        return (l + "");
    }
    /**
     * Removes the decimal point, if present, from x and returns the integer result.
     * For example, 1.23 is returned as 123. If x has more than the hiddenDecimal
     * number of decimal places, then the hiddenDecimal's+1'th digit is deleted, not
     * rounded. So 1.98999 is returned as 198 when the passed hiddenDecimal is 2.
     * However, if x is an integer, say 198, then x multiplied by the hiddenDecimal-th
     * power of 10 is returned; e.g., 19_800.
     */
    public static final String rmDecimalPoint(String x, int hiddenDecimal) {
        // Excess decimals are cut rather than rounded: "12.3456" with 2 gives "1234", and "198"
        // with 2 gives "19800". Unless x begins with '.', it must contain a character other than
        // '.', otherwise nextToken throws NoSuchElementException.
        StringTokenizer st = new StringTokenizer(x, ".");
        String beforePoint = x.startsWith(".") ? "" : st.nextToken();
        String afterPoint = st.hasMoreTokens() ? st.nextToken() : "";
        int decimals = afterPoint.length();
        StringBuilder sb = new StringBuilder(beforePoint);
        int diff = decimals - hiddenDecimal;
        if (diff == 0) {
            sb.append(afterPoint);
        } else if (diff > 0) { // Dispose of excess decimal decimals.
            sb.append(afterPoint.substring(0, hiddenDecimal));
        } else {
            diff = -diff;
         // Increase the length of the value by creating imaginary decimals.
            sb.append(afterPoint);
            for (int i = 0; i < diff; i++) {
                sb.append('0');
            }
        }
        return sb.toString();
    }

    //删除指定字符
    public static final String delChar(String src, char c)
   {
      // Null and "" are returned as given.
      if(src == null || src.equals(""))
	  return src;
      char[] in = src.toCharArray();
      int out_len = in.length;

      char[] out = new char[out_len];

      int out_pos=0;
      for(int pos=0; pos < out_len; pos++)
      {
	  if( in[pos] != c )
	      out[out_pos++] = in[pos];
      }
      return new String(out,0,out_pos);
   }

    /**
     * Returns true if none of the array's elements is zero.
     */
    public static final boolean allNoneZeros(int[] intArray) {
        // An empty array has no zero element, so it returns true.
        for (int i = 0; i < intArray.length; i++) {
            if (intArray[i] == 0) {
                return false;
            }
        }
        return true;
    }

    //Trim
    public final static String null2EmptyStringWithTrim(String str){
    	// Behaves the same as canonical.
    	if(str == null){
    		return "";
    	}
    	return str.trim();
    }
} // Misc
