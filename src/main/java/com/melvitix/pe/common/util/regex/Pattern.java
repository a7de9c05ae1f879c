/*
 * Thin wrapper over java.util.regex.Pattern: compile builds an instance around a compiled
 * delegate, and matcher and split forward to it, with matcher results wrapped in this package's
 * Matcher.
 */
package com.melvitix.pe.common.util.regex;

public class Pattern
{
  private java.util.regex.Pattern delegatePattern;

  Pattern(java.util.regex.Pattern p)
  {
    this.delegatePattern = p;
  }

  public static Pattern compile(String patter){
     return new Pattern(java.util.regex.Pattern.compile(patter));
  }

  public Matcher matcher(String pnNo)
  {
    return new Matcher(this.delegatePattern.matcher(pnNo));
  }

  /**
   * Compiles the pattern again on each call and needs no instance.
   */
  public static boolean matches(String pattern,String phoneNumber)
  {
    return java.util.regex.Pattern.matches(pattern, phoneNumber);
  }

  public String[] split(String phoneNumber)
  {
    return this.delegatePattern.split(phoneNumber);
  }
}
