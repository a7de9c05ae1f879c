/*
 * Checked exception that the WTC beans throw when a Tuxedo operation or transfer fails, carrying
 * its message.
 */
package com.melvitix.pe.service.comm.tuxedo.wtc;

public class WTCException extends Exception
{
  public WTCException()
  {
    super();
  }

  public WTCException(String s)
  {
    super(s);
  }

  public WTCException(String s,Throwable throwable)
  {
    super(s, throwable);
  }

  public WTCException(Throwable throwable)
  {
    super(throwable);
  }
}
